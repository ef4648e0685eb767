// Stand-in for the IR remote SDK's brand list (com.kookong.app.data): the brands of one device type.
package com.kookong.app.data;

import java.util.List;

public class BrandList {
    public List<Brand> brandList;

    public static class Brand {
        public int brandId;
        public String cname;
        public String ename;
    }
}
