// Stand-in for Fresco's image pipeline (com.facebook.fresco:fresco / imagepipeline, with its
// Fresco.initialize), which no registry serves; drawee itself is served. initialize() gives SimpleDraweeView
// a controller builder that loads the image of a "res:" URI (an app resource), a file or a content URI
// at once, on the calling thread, without caches.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.SimpleDataSource;
import com.facebook.drawee.components.DeferredReleaser;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.interfaces.SimpleDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.InputStream;
import java.util.Collections;

public class Fresco {

    public static void initialize(Context context) {
        final Context appContext = context.getApplicationContext();
        SimpleDraweeView.initialize(() -> new ControllerBuilder(appContext));
    }

    static DataSource<Drawable> load(Context context, Uri uri) {
        SimpleDataSource<Drawable> dataSource = SimpleDataSource.create();
        try {
            if (uri == null) {
                throw new IllegalArgumentException("no image");
            }
            Drawable drawable;
            if ("res".equals(uri.getScheme())) {
                drawable = context.getResources().getDrawable(Integer.parseInt(uri.getLastPathSegment()));
            } else {
                // Network URIs, which Fresco fetches itself, also reach this branch; the content
                // resolver opens only content, file and android.resource schemes, so they end as a
                // failure.
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    // An undecodable stream gives a null bitmap and so an empty drawable as
                    // result, where Fresco would report a failure.
                    drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
                }
            }
            dataSource.setResult(drawable);
        } catch (Exception e) {
            dataSource.setFailure(e);
        }
        return dataSource;
    }

    static class ControllerBuilder extends AbstractDraweeControllerBuilder<ControllerBuilder, Uri, Drawable, Object> {

        ControllerBuilder(Context context) {
            super(context, Collections.emptySet());
        }

        @Override
        public SimpleDraweeControllerBuilder setUri(Uri uri) {
            return setImageRequest(uri);
        }

        @Override
        public SimpleDraweeControllerBuilder setUri(String uri) {
            return setImageRequest(uri == null ? null : Uri.parse(uri));
        }

        @Override
        protected AbstractDraweeController obtainController() {
            return new Controller(getContext(), getImageRequest(), generateUniqueControllerId(), getCallerContext());
        }

        @Override
        protected DataSource<Drawable> getDataSourceForRequest(DraweeController controller, String controllerId,
                                                               Uri imageRequest, Object callerContext,
                                                               CacheLevel cacheLevel) {
            return load(getContext(), imageRequest);
        }
    }

    static class Controller extends AbstractDraweeController<Drawable, Object> {

        private final Context context;
        private final Uri uri;

        Controller(Context context, Uri uri, String id, Object callerContext) {
            super(DeferredReleaser.getInstance(), UiThreadImmediateExecutorService.getInstance(), id, callerContext);
            this.context = context;
            this.uri = uri;
        }

        @Override
        public boolean isSameImageRequest(DraweeController other) {
            return other instanceof Controller && uri != null && uri.equals(((Controller) other).uri);
        }

        @Override
        protected DataSource<Drawable> getDataSource() {
            return load(context, uri);
        }

        @Override
        protected Drawable createDrawable(Drawable image) {
            return image;
        }

        @Override
        protected Object getImageInfo(Drawable image) {
            // Controller listeners get null here, where the pipeline hands over the image's size
            // and quality.
            return null;
        }

        @Override
        protected void releaseImage(Drawable image) {
        }

        @Override
        protected void releaseDrawable(Drawable drawable) {
        }
    }
}
