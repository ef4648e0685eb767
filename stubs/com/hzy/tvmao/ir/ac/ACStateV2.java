// Stand-in for the IR remote SDK's air-conditioner state (com.hzy.tvmao.ir.ac): power (0 on,
// 1 off), mode (0 cool, 1 heat, 2 auto, 3 fan, 4 dry), temperature, wind speed (0 auto, 1..3),
// up/down direction (0 swinging, 1.. a fixed position), and their string form.
package com.hzy.tvmao.ir.ac;

public class ACStateV2 {
    public enum UDWindDirectType { UDDIRECT_FULL, UDDIRECT_ONLY_FIX, UDDIRECT_ONLY_SWING }

    public enum UDWindDirectKey { UDDIRECT_KEY_SWING, UDDIRECT_KEY_FIX }

    public int power = 1;
    public int model;
    public int temp = 26;
    public int windSpeed;
    public int udDirect;

    public String save() {
        return power + "," + model + "," + temp + "," + windSpeed + "," + udDirect;
    }

    /** Reads what save() wrote; anything else leaves the state as it is. */
    public boolean load(String state) {
        String[] v = state == null ? new String[0] : state.split(",");
        if (v.length != 5) return false;
        try {
            int[] n = new int[5];
            for (int i = 0; i < 5; i++) n[i] = Integer.parseInt(v[i].trim());
            power = n[0];
            model = n[1];
            temp = n[2];
            windSpeed = n[3];
            udDirect = n[4];
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
