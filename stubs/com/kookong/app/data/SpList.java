// Stand-in for the IR remote SDK's set-top box operator list of an area (com.kookong.app.data).
// type 0: a cable operator (remotes by operator and area), 1: an IPTV operator (boxes by operator).
package com.kookong.app.data;

import java.util.List;

public class SpList {
    public List<Sp> spList;

    public static class Sp {
        public int spId;
        public String spName;
        public int type;
    }
}
