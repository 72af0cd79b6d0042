package com.obdalio.geffchdp;

import android.content.Context;

public class Common {

    /** "R.layout.kami_mine_login" -> the id of that resource of the app, 0 when there is none. */
    public static int getResourceId(Context context, String name) {
        String[] parts = name.split("\\.");
        return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
    }

    public static int dp2px(int dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Quotes (ASCII and full-width) and backslash. */
    public static boolean HasSpecialChar(String str) {
        for (char c : str.toCharArray()) {
            if ("'\"\\‘’“”＇＂".indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }
}
