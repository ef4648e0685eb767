// Stand-in for the IR remote SDK's IR data of one remote (com.kookong.app.data). type 1: a key
// remote (each key one pulse list, "mark,space,..." in microseconds, an entry "a&b" alternating
// between presses); type 2: an air conditioner whose frames KKACManagerV2 builds from exts.
package com.kookong.app.data;

import java.util.HashMap;
import java.util.List;

public class IrData {
    public int rid;
    public int type;
    public HashMap<Integer, String> exts;
    public List<IrKey> keys;

    public static class IrKey {
        public String fname;
        public String pulse;
    }
}
