// Stand-in for the IR remote SDK's remote id list (com.kookong.app.data): candidate remotes.
package com.kookong.app.data;

import java.util.List;

public class RemoteList {
    public List<Integer> rids;
}
