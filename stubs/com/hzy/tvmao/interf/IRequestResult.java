// Stand-in for the IR remote SDK's cloud answer callback (com.hzy.tvmao.interf).
package com.hzy.tvmao.interf;

public interface IRequestResult<T> {
    void onSuccess(String msg, T result);

    void onFail(Integer errorCode, String msg);
}
