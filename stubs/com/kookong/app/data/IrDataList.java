// Stand-in for the IR remote SDK's IR data answer (com.kookong.app.data).
package com.kookong.app.data;

import java.util.List;

public class IrDataList {
    private final List<IrData> irDataList;

    public IrDataList(List<IrData> irDataList) {
        this.irDataList = irDataList;
    }

    public List<IrData> getIrDataList() {
        return irDataList;
    }
}
