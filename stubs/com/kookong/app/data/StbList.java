// Stand-in for the IR remote SDK's IPTV box list of an operator (com.kookong.app.data).
package com.kookong.app.data;

import java.util.List;

public class StbList {
    public List<Stb> stbList;

    public static class Stb {
        public int bid;
        public String bname;
        public List<Remote> remotes;
    }

    public static class Remote {
        public int rid;
    }
}
