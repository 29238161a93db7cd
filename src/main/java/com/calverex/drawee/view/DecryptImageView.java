/*
 * Shows an image URL through the Fresco pipeline, wrapping the request in a DecryptImageRequest
 * that carries a decryption key. Each setImageURI overload parses the URL, sets options on an
 * ImageRequestBuilder, builds the request, makes a PipelineDraweeController from the parts of the
 * shared Fresco supplier, and installs it with setController. The three-argument overload also
 * picks a rotation and uses a plain ImageRequest when the key is null. An exception before
 * setController is caught and printed, and the view keeps its current controller.
 */
package com.calverex.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilderSupplier;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.calverex.imagepipeline.okhttp3.DecryptImageRequest;

public class DecryptImageView extends SimpleDraweeView {

    public DecryptImageView(Context context) {
        super(context);
    }

    public DecryptImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DecryptImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DecryptImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public DecryptImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    /**
     * Sets image URI with decrypt.
     *
     * @param token  not used
     * @param random not used
     * @param key    decryption key
     */
    @Deprecated
    public void setImageURI(String url, String token, String random, byte[] key) {
        // All steps sit in one try, so a bad URL, a missing supplier or a failed build prints a
        // stack trace and never reaches the caller.
        try {
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
            builder.e = RotationOptions.d;
            builder.c = builder.c | 0x30;
            // The deprecated request constructor passes on only the builder and the key, so token
            // and random have no effect.
            DecryptImageRequest imageRequest = new DecryptImageRequest(builder, token, random, key);
            PipelineDraweeControllerBuilderSupplier supplier = Fresco.a;
            // getClass() throws NullPointerException when Fresco.a is null, and the catch below
            // handles it.
            supplier.getClass();
            // A new controller builder is made on each call from the supplier's five fields; keep
            // the a, c, b, d, e argument order as written.
            PipelineDraweeControllerBuilder controllerBuilder =
                    new PipelineDraweeControllerBuilder(
                            supplier.a,
                            supplier.c,
                            supplier.b,
                            supplier.d,
                            supplier.e
                    );
            controllerBuilder.k = null;
            controllerBuilder.d = imageRequest;
            // The view's current controller goes into the builder before the build, and
            // setController then replaces it with the result.
            controllerBuilder.e = getController();
            PipelineDraweeController controller = (PipelineDraweeController) controllerBuilder.a();
            setController(controller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets image URI with decrypt.
     *
     * @param url    encrypted image url
     * @param key    decryption key
     */
    public void setImageURI(String url, byte[] key) {
        // Follows the same steps as the deprecated overload without the ignored token and random;
        // a null key still builds the request, but isValid then returns false.
        try {
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
            builder.e = RotationOptions.d;
            builder.c = builder.c | 0x30;
            DecryptImageRequest imageRequest = new DecryptImageRequest(builder, key);
            PipelineDraweeControllerBuilderSupplier supplier = Fresco.a;
            supplier.getClass();
            PipelineDraweeControllerBuilder controllerBuilder =
                    new PipelineDraweeControllerBuilder(
                            supplier.a,
                            supplier.c,
                            supplier.b,
                            supplier.d,
                            supplier.e
                    );
            controllerBuilder.k = null;
            controllerBuilder.d = imageRequest;
            controllerBuilder.e = getController();
            PipelineDraweeController controller = (PipelineDraweeController) controllerBuilder.a();
            setController(controller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets image URI, decrypting it when a key is given.
     *
     * @param url    image url
     * @param key    decryption key, or null for an unencrypted image
     * @param angle  rotation angle
     */
    public void setImageURI(String url, byte[] key, int angle) {
        try {
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
            builder.c = builder.c | 0x30;
            // Only exactly 90, 180 or 270 gets an explicit RotationOptions(angle, false); any
            // other value, such as 0, 45 or -90, falls back to RotationOptions.d, as in the other
            // overloads.
            if (angle == 90) {
                builder.e = new RotationOptions(angle, false);
            } else if (angle == 180) {
                builder.e = new RotationOptions(angle, false);
            } else if (angle == 270) {
                builder.e = new RotationOptions(angle, false);
            } else {
                builder.e = RotationOptions.d;
            }
            ImageRequest imageRequest;
            // A null key gives a plain ImageRequest from builder.build(), so unencrypted images go
            // through the same controller steps.
            if(key == null){
                imageRequest = builder.build();
            }else{
                imageRequest = new DecryptImageRequest(builder, key);
            }
            PipelineDraweeControllerBuilderSupplier supplier = Fresco.a;
            supplier.getClass();
            PipelineDraweeControllerBuilder controllerBuilder =
                    new PipelineDraweeControllerBuilder(
                            supplier.a,
                            supplier.c,
                            supplier.b,
                            supplier.d,
                            supplier.e
                    );
            controllerBuilder.k = null;
            controllerBuilder.d = imageRequest;
            controllerBuilder.e = getController();
            PipelineDraweeController controller = (PipelineDraweeController) controllerBuilder.a();
            setController(controller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
