/*
 * Loads remote images into ImageViews with Picasso after normalising the URL. A null or empty URL
 * becomes a fixed fallback address, spaces become %20, and the listed Swedish letters are
 * percent-encoded through HelperClass. If the load fails, both methods load a bundled drawable
 * instead and also set it as the error image. setImageWithProgress also hides a ProgressBar once
 * the first load finishes, whether it succeeds or fails.
 */
package se.lanvaza.idrottsrabatten.helper;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;

import se.lanvaza.idrottsrabatten.R;

public class PicassoHelper {

    public void setImageWithProgress(final Context context, String url, final ImageView imageView, final ProgressBar progressBar){

        String fixedUrl = url;
        // Picasso rejects an empty path, so a fixed address takes its place, and a failed load is
        // left to the error callback.
        if (fixedUrl == null || fixedUrl.equals("")){
            fixedUrl = "http://www.google.com";
        }
        if(fixedUrl.contains(" ")){
            fixedUrl = fixedUrl.replace(" ", "%20");
        }

        fixedUrl = HelperClass.encodeSwedishCharactersInUrl(fixedUrl);

        // Picasso.with returns the shared instance, so turning indicators off here affects every
        // load through it.
        final Picasso mPicasso = Picasso.with(context);
        mPicasso.setIndicatorsEnabled(false);

        mPicasso.load(fixedUrl).into(imageView, new com.squareup.picasso.Callback() {
        @Override
        public void onSuccess() {
            // Hidden on success and on failure alike, so progressBar must not be null.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onError() {
            // Fall back to the placeholder image
            progressBar.setVisibility(View.GONE);
            // Empty callbacks: if even the drawable fails, nothing further happens.
            mPicasso.load(R.drawable.icon_coming).error(R.drawable.icon_coming).into(imageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError() {
                }
            });
        }
    });

    }

    // Ladda bild utan setfit
    public void setImageWithoutFit(final Context context, String url, final ImageView imageView){

        String fixedUrl = url;
        if (fixedUrl == null || fixedUrl.equals("")){
            fixedUrl = "http://www.google.com";
        }
        if(fixedUrl.contains(" ")){
            fixedUrl = fixedUrl.replace(" ", "%20");
        }

        fixedUrl = HelperClass.encodeSwedishCharactersInUrl(fixedUrl);

        final Picasso mPicasso = Picasso.with(context);
        mPicasso.setIndicatorsEnabled(false);

        mPicasso.load(fixedUrl).into(imageView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                // Fall back to the placeholder image
                mPicasso.load(R.drawable.icon_coming).error(R.drawable.icon_coming).into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }
                    @Override
                    public void onError() {
                    }
                });
            }
        });

    }

}
