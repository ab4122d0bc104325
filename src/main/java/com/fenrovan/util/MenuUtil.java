/*
 * Recolours every item title in a Menu by swapping it for a coloured SpannableString.
 */
package com.fenrovan.util;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

public class MenuUtil {

    /**
     * Colours the title of each item in the menu.
     */
    public static void setMenuTextColor(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            SpannableString title = new SpannableString(item.getTitle());
            // The span covers the whole title. Setting the spanned copy back on the item is what
            // makes the colour show, and submenus are not visited.
            title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
            item.setTitle(title);
        }
    }
}
