package com.evdelix.toolkit;

public final class R {
    public static final class attr {
        public static final int borderColor=0x7f01001b;
        public static final int borderWidth=0x7f01001c;
        public static final int bottomLeftCornerRadius=0x7f01001d;
        public static final int bottomRightCornerRadius=0x7f01001e;
        public static final int cornerRadius=0x7f010021;
        public static final int customFont=0x7f010022;
        public static final int defaultColor=0x7f010023;
        public static final int defaultTextColor=0x7f010024;
        public static final int disabledColor=0x7f010025;
        public static final int disabledTextColor=0x7f010026;
        public static final int selectedColor=0x7f010040;
        public static final int selectedTextColor=0x7f010041;
        public static final int topLeftCornerRadius=0x7f01004c;
        public static final int topRightCornerRadius=0x7f01004d;
        public static final int loaderSize=0x7f010081;
        public static final int loaderMarginRight=0x7f010082;
        public static final int loaderMarginLeft=0x7f010083;
    }
    public static final class id {
        public static final int light=0x7f060000;
        public static final int bold=0x7f060001;
        public static final int symbol=0x7f060002;
        public static final int keyboard_detector=0x7f060031;
        public static final int target_view1=0x7f060035;
        public static final int target_view2=0x7f060036;
        public static final int target_view3=0x7f060037;
        public static final int target_view4=0x7f060038;
        public static final int target_view5=0x7f060039;
        public static final int target_view6=0x7f06003a;
        public static final int target_view7=0x7f06003b;
        public static final int target_view8=0x7f06003c;
        public static final int target_view9=0x7f06003d;
        public static final int code_view1=0x7f060027;
        public static final int code_view2=0x7f060028;
        public static final int code_view3=0x7f060029;
        public static final int code_view4=0x7f06002a;
        public static final int code_view5=0x7f06002b;
        public static final int code_view6=0x7f06002c;
        public static final int code_view7=0x7f06002d;
        public static final int code_view8=0x7f06002e;
        public static final int code_view9=0x7f06002f;
    }
    public static final class dimen {
        public static final int padding_huge=0x7f090029;
        public static final int padding_large=0x7f09002a;
        public static final int padding_medium=0x7f09002c;
        public static final int padding_normal=0x7f09002e;
        public static final int padding_small=0x7f09002f;
        public static final int padding_big=0x7f090028;
        public static final int padding_midsize=0x7f09002d;
        public static final int padding_massive=0x7f09002b;
        public static final int padding_tiny=0x7f090030;
        public static final int text_size_tiny=0x7f09003d;
        public static final int text_size_small=0x7f09003c;
        public static final int text_size_medium=0x7f09003b;
        public static final int text_size_large=0x7f09003a;
        public static final int text_size_big=0x7f090038;
        public static final int text_size_huge=0x7f090039;
        public static final int text_size=0x7f090037;
    }
    public static final class color {
        public static final int white=0x7f08004f;
        public static final int cream=0x7f080026;
        public static final int blue=0x7f08000e;
        public static final int green=0x7f080032;
        public static final int hot_pink=0x7f080037;
        public static final int dark_dark_blue=0x7f080028;
        public static final int dark_blue=0x7f080027;
        public static final int light_blue=0x7f080038;
        public static final int mid_blue=0x7f08003c;
        public static final int teal=0x7f08004d;
        public static final int light_gray=0x7f080039;
        public static final int light_light_gray=0x7f08003a;
        public static final int mid_gray=0x7f08003d;
        public static final int dark_gray=0x7f080029;
        public static final int red=0x7f080044;
        public static final int black_90p_transparent=0x7f08000c;
        public static final int black_80p_transparent=0x7f08000b;
        public static final int black_75p_transparent=0x7f08000a;
        public static final int black_50p_transparent=0x7f080008;
        public static final int black_25p_transparent=0x7f080007;
        public static final int black_5p_transparent=0x7f080009;
        public static final int black_10p_transparent=0x7f080006;
        public static final int white_95p_transparent=0x7f080057;
        public static final int white_90p_transparent=0x7f080056;
        public static final int white_80p_transparent=0x7f080055;
        public static final int white_50p_transparent=0x7f080052;
        public static final int white_25p_transparent=0x7f080051;
        public static final int white_5p_transparent=0x7f080053;
        public static final int white_10p_transparent=0x7f080050;
        public static final int orange=0x7f080041;
        public static final int silver=0x7f08004b;
        public static final int dim_grey=0x7f08002a;
        public static final int purple=0x7f080043;
        public static final int yellow=0x7f080058;
        public static final int grey=0x7f080033;
        public static final int transparent=0x7f08004e;
        public static final int white_75p_transparent=0x7f080054;
        public static final int black_95p_transparent=0x7f08000d;
        public static final int black=0x7f080005;
    }
    public static final class drawable {
        public static final int shadow_down=0x7f02012c;
        public static final int shadow_left=0x7f02012d;
        public static final int shadow_right=0x7f02012e;
        public static final int shadow_up=0x7f02012f;
    }
    public static final class string {
        public static final int loremipsum_short=0x7f0b004c;
        public static final int loremipsum_medium=0x7f0b004b;
        public static final int loremipsum_long=0x7f0b004a;
        public static final int loremipsum_7words=0x7f0b0049;
        public static final int loremipsum_3words=0x7f0b0048;
    }
    public static final class styleable {
        public static final int[] RoamLoaderButton=new int[]{0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026, 0x7f010040, 0x7f010041, 0x7f01004c, 0x7f01004d, 0x7f010081, 0x7f010082, 0x7f010083};
        public static final int RoamLoaderButton_borderColor=0;
        public static final int RoamLoaderButton_borderWidth=1;
        public static final int RoamLoaderButton_bottomLeftCornerRadius=2;
        public static final int RoamLoaderButton_bottomRightCornerRadius=3;
        public static final int RoamLoaderButton_cornerRadius=4;
        public static final int RoamLoaderButton_customFont=5;
        public static final int RoamLoaderButton_defaultColor=6;
        public static final int RoamLoaderButton_defaultTextColor=7;
        public static final int RoamLoaderButton_disabledColor=8;
        public static final int RoamLoaderButton_disabledTextColor=9;
        public static final int RoamLoaderButton_selectedColor=10;
        public static final int RoamLoaderButton_selectedTextColor=11;
        public static final int RoamLoaderButton_topLeftCornerRadius=12;
        public static final int RoamLoaderButton_topRightCornerRadius=13;
        public static final int RoamLoaderButton_loaderSize=14;
        public static final int RoamLoaderButton_loaderMarginRight=15;
        public static final int RoamLoaderButton_loaderMarginLeft=16;
        public static final int[] RoamButton=new int[]{0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026, 0x7f010040, 0x7f010041, 0x7f01004c, 0x7f01004d};
        public static final int RoamButton_borderColor=0;
        public static final int RoamButton_borderWidth=1;
        public static final int RoamButton_bottomLeftCornerRadius=2;
        public static final int RoamButton_bottomRightCornerRadius=3;
        public static final int RoamButton_cornerRadius=4;
        public static final int RoamButton_customFont=5;
        public static final int RoamButton_defaultColor=6;
        public static final int RoamButton_defaultTextColor=7;
        public static final int RoamButton_disabledColor=8;
        public static final int RoamButton_disabledTextColor=9;
        public static final int RoamButton_selectedColor=10;
        public static final int RoamButton_selectedTextColor=11;
        public static final int RoamButton_topLeftCornerRadius=12;
        public static final int RoamButton_topRightCornerRadius=13;
        public static final int[] RoamEditText=new int[]{0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f010021, 0x7f010022, 0x7f01002a, 0x7f01004c, 0x7f01004d};
        public static final int RoamEditText_borderColor=0;
        public static final int RoamEditText_borderWidth=1;
        public static final int RoamEditText_bottomLeftCornerRadius=2;
        public static final int RoamEditText_bottomRightCornerRadius=3;
        public static final int RoamEditText_cornerRadius=4;
        public static final int RoamEditText_customFont=5;
        public static final int RoamEditText_topLeftCornerRadius=7;
        public static final int RoamEditText_topRightCornerRadius=8;
        public static final int[] RoamTextView=new int[]{0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f010021, 0x7f010022, 0x7f01002a, 0x7f01004c, 0x7f01004d};
        public static final int RoamTextView_borderColor=0;
        public static final int RoamTextView_borderWidth=1;
        public static final int RoamTextView_bottomLeftCornerRadius=2;
        public static final int RoamTextView_bottomRightCornerRadius=3;
        public static final int RoamTextView_cornerRadius=4;
        public static final int RoamTextView_customFont=5;
        public static final int RoamTextView_topLeftCornerRadius=7;
        public static final int RoamTextView_topRightCornerRadius=8;
    }
    public static final class anim {
        public static final int activity_none_short=0x7f04000f;
        public static final int activity_none=0x7f04000d;
        public static final int activity_none_long=0x7f04000e;
        public static final int activity_fade_in=0x7f040008;
        public static final int activity_fade_out=0x7f040009;
        public static final int activity_right=0x7f040010;
        public static final int activity_grow=0x7f04000b;
        public static final int activity_up=0x7f040012;
        public static final int activity_left=0x7f04000c;
        public static final int activity_down=0x7f040006;
        public static final int activity_shrink=0x7f040011;
        public static final int activity_fade_shrink=0x7f04000a;
        public static final int activity_fade_grow=0x7f040007;
    }
}
