/*
 * One promo item as LibNet builds it. readFrom and write keep the same field order in a Data
 * stream, so the two must change together. The icon is not stored; loadIcon rebuilds it from
 * imagePath, and only for FEED types.
 */
package com.sytetra.android.BeMakeup.libapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// one promo item of the server: NEWS..., FEED... (more-apps row) or POPUP... (promo image)
public class NewsFeed {
    public String type = "";
    public int chance = 100;
    public String title = "";
    public String rate = "";
    public String packageName = "";
    public String version = "";
    public String badge = "";
    public String marketUrl = "";
    public String imagePath = "";
    public Bitmap icon = null;
    public int iconResId = -1;

    /**
     * Reads the fields in exactly the order write puts them. writeUTF refuses strings longer than
     * 65535 encoded bytes.
     */
    public void readFrom(DataInputStream in) throws IOException {
        type = in.readUTF();
        chance = in.readInt();
        title = in.readUTF();
        rate = in.readUTF();
        packageName = in.readUTF();
        version = in.readUTF();
        badge = in.readUTF();
        marketUrl = in.readUTF();
        imagePath = in.readUTF();
        loadIcon();
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(type);
        out.writeInt(chance);
        out.writeUTF(title);
        out.writeUTF(rate);
        out.writeUTF(packageName);
        out.writeUTF(version);
        out.writeUTF(badge);
        out.writeUTF(marketUrl);
        out.writeUTF(imagePath);
    }

    // a FEED's image is the app icon of its more-apps row
    void loadIcon() {
        // decodeFile gives null for a missing or unreadable file, which leaves icon null.
        if (type.startsWith("FEED") && imagePath.length() > 0)
            icon = BitmapFactory.decodeFile(imagePath);
    }
}
