/*
 * Banner image loader backed by Glide; with true, each item is a local file path loaded through a
 * file Uri, otherwise the item is passed to Glide unchanged.
 */
package cn.valrano.shop.seconddisplay;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.youth.banner.loader.ImageLoader;

import java.io.File;

public class GlideImageLoader extends ImageLoader {

    private boolean isLocalImage;

    public GlideImageLoader(boolean isLocalImage){
        this.isLocalImage = isLocalImage;
    }

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        if(isLocalImage){
            // Non-String items fail this cast.
            Glide.with(context).load(Uri.fromFile(new File((String) path))).into(imageView);
        } else {
            Glide.with(context).load(path).into(imageView);
        }
    }

}
