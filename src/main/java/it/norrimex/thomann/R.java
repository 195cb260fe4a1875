package it.norrimex.thomann;

public final class R {
    public static final class anim {
        public static final int pull_in_left = 0x7f040000;
        public static final int pull_in_right = 0x7f040001;
        public static final int push_out_left = 0x7f040002;
        public static final int push_out_right = 0x7f040003;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black = 0x7f080004;
        public static final int blackbg = 0x7f080002;
        public static final int even_list_color = 0x7f080007;
        public static final int odd_list_color = 0x7f080008;
        public static final int orange = 0x7f080000;
        public static final int thomann_bg = 0x7f080006;
        public static final int thomann_black = 0x7f080009;
        public static final int white = 0x7f080003;
        public static final int whitebg = 0x7f080005;
        public static final int whitefg = 0x7f080001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f050000;
        public static final int activity_vertical_margin = 0x7f050001;
    }
    public static final class drawable {
        public static final int empty = 0x7f020000;
        public static final int green = 0x7f020001;
        public static final int green_yellow = 0x7f020002;
        public static final int ic_launcher = 0x7f020003;
        public static final int orange = 0x7f020004;
        public static final int red = 0x7f020005;
        public static final int right_arrow = 0x7f020006;
        public static final int thomann_brand = 0x7f020007;
        public static final int yellow = 0x7f020008;
    }
    public static final class id {
        public static final int HSVImage = 0x7f0a0002;
        public static final int action_reload = 0x7f0a0021;
        public static final int action_settings = 0x7f0a001a;
        public static final int action_share = 0x7f0a001b;
        public static final int action_sort_alpha_asc = 0x7f0a001d;
        public static final int action_sort_alpha_desc = 0x7f0a001e;
        public static final int action_sort_price_asc = 0x7f0a001f;
        public static final int action_sort_price_desc = 0x7f0a0020;
        public static final int action_sort_rel = 0x7f0a001c;
        public static final int edSearch = 0x7f0a0005;
        public static final int imageView1 = 0x7f0a0001;
        public static final int imgDisp = 0x7f0a0018;
        public static final int imgIcon = 0x7f0a0012;
        public static final int imgMainProduct = 0x7f0a000b;
        public static final int imgProductAvail = 0x7f0a000d;
        public static final int imgRightArrow = 0x7f0a0014;
        public static final int layOfficialLogo = 0x7f0a0008;
        public static final int linearImage = 0x7f0a0003;
        public static final int mainCategoryListView = 0x7f0a0007;
        public static final int pgProductLoad = 0x7f0a0015;
        public static final int pgSearchProgress = 0x7f0a0006;
        public static final int productListView = 0x7f0a0000;
        public static final int progressBar1 = 0x7f0a000c;
        public static final int searchProductList = 0x7f0a0009;
        public static final int subCategoryListView = 0x7f0a0011;
        public static final int textView1 = 0x7f0a0004;
        public static final int txtDesc = 0x7f0a0017;
        public static final int txtPrice = 0x7f0a0016;
        public static final int txtProductDesc = 0x7f0a000f;
        public static final int txtProductID = 0x7f0a0010;
        public static final int txtProductPrice = 0x7f0a000e;
        public static final int txtProductTitle = 0x7f0a000a;
        public static final int txtTitle = 0x7f0a0013;
        public static final int txtType = 0x7f0a0019;
    }
    public static final class layout {
        public static final int activity_category_browse = 0x7f030000;
        public static final int activity_fullscreen_image = 0x7f030001;
        public static final int activity_image_list = 0x7f030002;
        public static final int activity_main = 0x7f030003;
        public static final int activity_product_info = 0x7f030004;
        public static final int activity_sub_cat = 0x7f030005;
        public static final int list_view_item_category = 0x7f030006;
        public static final int list_view_item_product = 0x7f030007;
        public static final int list_view_item_search = 0x7f030008;
    }
    public static final class menu {
        public static final int category_browse = 0x7f090000;
        public static final int fullscreen_image = 0x7f090001;
        public static final int image_list = 0x7f090002;
        public static final int main = 0x7f090003;
        public static final int product_info = 0x7f090004;
        public static final int product_list = 0x7f090005;
        public static final int sub_cat = 0x7f090006;
    }
    public static final class string {
        public static final int action_reload = 0x7f060007;
        public static final int action_settings = 0x7f060001;
        public static final int action_share = 0x7f060022;
        public static final int action_sort_alpha_asc = 0x7f060009;
        public static final int action_sort_alpha_desc = 0x7f06000a;
        public static final int action_sort_price_asc = 0x7f06000b;
        public static final int action_sort_price_desc = 0x7f06000c;
        public static final int action_sort_rel = 0x7f060008;
        public static final int alert_official_app_msg = 0x7f06001d;
        public static final int alert_official_app_title = 0x7f06001c;
        public static final int app_name = 0x7f060000;
        public static final int building_catalog_index = 0x7f060017;
        public static final int building_catalog_index_title = 0x7f060016;
        public static final int goto_official_app = 0x7f060020;
        public static final int loading_config = 0x7f06001b;
        public static final int loading_images = 0x7f06001a;
        public static final int loading_product_info = 0x7f060021;
        public static final int loading_product_list = 0x7f060019;
        public static final int not_now = 0x7f06001e;
        public static final int placeholder = 0x7f060004;
        public static final int refreshing_indexes = 0x7f060018;
        public static final int search = 0x7f06000d;
        public static final int searchitem_category = 0x7f060010;
        public static final int searchitem_manuf = 0x7f060011;
        public static final int searchitem_product = 0x7f06000f;
        public static final int searchitem_searchcategory = 0x7f060012;
        public static final int show_official_app = 0x7f06001f;
        public static final int title_activity_category_browse = 0x7f060002;
        public static final int title_activity_fullscreen_image = 0x7f06000e;
        public static final int title_activity_image_list = 0x7f060015;
        public static final int title_activity_product_info = 0x7f060006;
        public static final int title_activity_product_list = 0x7f060003;
        public static final int title_activity_sub_cat = 0x7f060005;
        public static final int version_eol = 0x7f060014;
        public static final int version_eol_title = 0x7f060013;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f070000;
        public static final int AppTheme = 0x7f070001;
        public static final int ProgressTheme = 0x7f070002;
        public static final int SearchCategory = 0x7f070003;
        public static final int SearchBox = 0x7f070004;
        public static final int OfficialLogoBox = 0x7f070005;
    }
}
