/*
 * Shows a cover image in a DecryptImageView, choosing between remote and local loading and between
 * plain and key-decrypted display. showCoverImage first puts the default drawable and a single
 * scale type onto the view's Fresco hierarchy. It then routes by the path: http and https go to
 * showRemoteImg, anything else to showLocalImg. In both routes a non-empty key selects the
 * decrypting path.
 */
package com.calverex.smart.camera.middleware.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.facebook.common.internal.Objects;
import com.facebook.common.internal.Preconditions;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilderSupplier;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.WrappingUtils;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.calverex.drawee.view.DecryptImageView;
import com.calverex.smart.camera.sdk.R;
import com.calverex.smart.android.common.utils.L;

import java.io.File;

@Keep
public class EncryptImageUtil {
    /**
     * Uses R.drawable.ipc_image as the default picture.
     */
    public static void showCoverImage(String path, String key, DecryptImageView view) {
        showCoverImage(path, key, view, R.drawable.ipc_image);
    }

    /**
     * 显示封面
     */
    public static void showCoverImage(String path, String key, DecryptImageView view, int defaultResource) {
        L.i("EncryptImageUtil", "picUrl :" + path);
        // A null view ends the call before anything is loaded, though the path has already been
        // logged.
        if (null == view) {
            return;
        }
        GenericDraweeHierarchy hierarchy = view.getHierarchy();
        ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.e;
        Resources resources = hierarchy.b;
        // getDrawable throws for an unknown id, so defaultResource must name an existing drawable.
        // A null result takes the first branch, which passes null to the hierarchy instead of a
        // wrapped drawable.
        Drawable drawable = resources.getDrawable(defaultResource);
        if (drawable == null) {
            hierarchy.e.d(null, 5);
        } else {
            Drawable failureDrawable = WrappingUtils.c(drawable, hierarchy.c, resources);
            hierarchy.j(5).d(failureDrawable);
        }
        ScaleTypeDrawable failureLayer = hierarchy.k(5);
        // The layer is changed only when its scale type differs, so repeated calls on the same
        // view do not force a redraw.
        if (!Objects.a(failureLayer.e, scaleType)) {
            failureLayer.e = scaleType;
            failureLayer.f = null;
            failureLayer.o();
            failureLayer.invalidateSelf();
        }
        // The same check is applied to the layer at index 2.
        ScaleTypeDrawable imageLayer = view.getHierarchy().k(2);
        if (!Objects.a(imageLayer.e, scaleType)) {
            imageLayer.e = scaleType;
            imageLayer.f = null;
            imageLayer.o();
            imageLayer.invalidateSelf();
        }

        // A null or empty path shows the default resource directly and loads nothing.
        if (TextUtils.isEmpty(path)) {
            view.setImageResource(defaultResource);
            return;
        }

        // The prefix test is case-sensitive, so a path such as "HTTPS:..." or "content:..." is
        // treated as a local file path.
        if (path.startsWith("https:") || path.startsWith("http:")) {
            showRemoteImg(path, key, view);
        } else {
            showLocalImg(path, key, view);
        }
    }

    private static void showLocalImg(String picUrl, String key, DecryptImageView imageView) {
        // Text from the last underscore onward is dropped. For example, "/x/cover.jpg_2" becomes
        // "/x/cover.jpg".
        if (picUrl.contains("_")) {
            picUrl = picUrl.substring(0, picUrl.lastIndexOf("_"));
        }

        File file = new File(picUrl);
        if (!(file.exists() && file.isFile()) || TextUtils.isEmpty(key)) {
            Uri uri = Uri.parse("file://" + picUrl);
            ImagePipelineFactory imagePipelineFactory = ImagePipelineFactory.t;
            Preconditions.d(imagePipelineFactory, "ImagePipelineFactory was not initialized!");
            imagePipelineFactory.d().a(uri);
            imageView.setImageURI(uri);
            return;
        }

        // The decrypted bitmap is set directly on the view, bypassing the image pipeline.
        imageView.setImageBitmap(ImageEncryptionUtil.decryptImage(picUrl, key));
    }

    private static void showRemoteImg(String picUrl, String key, DecryptImageView imageView) {
        // Without a key, the URL loads through a newly built Fresco controller. With a key, the
        // view's own setImageURI receives the key as bytes in the platform default charset.
        if (TextUtils.isEmpty(key)) {
            Uri uri = Uri.parse(picUrl);
            PipelineDraweeControllerBuilderSupplier pipelineDraweeControllerBuilderSupplier = Fresco.a;
            pipelineDraweeControllerBuilderSupplier.getClass();
            PipelineDraweeControllerBuilder pipelineDraweeControllerBuilder = new PipelineDraweeControllerBuilder(pipelineDraweeControllerBuilderSupplier.a, pipelineDraweeControllerBuilderSupplier.c, pipelineDraweeControllerBuilderSupplier.b, pipelineDraweeControllerBuilderSupplier.d, pipelineDraweeControllerBuilderSupplier.e);
            pipelineDraweeControllerBuilder.k = null;
            if (uri == null) {
                pipelineDraweeControllerBuilder.d = null;
            } else {
                ImageRequestBuilder requestBuilder = ImageRequestBuilder.c(uri);
                requestBuilder.e = RotationOptions.d;
                pipelineDraweeControllerBuilder.d = requestBuilder.a();
            }
            imageView.setController(pipelineDraweeControllerBuilder.a());
            return;
        }

        imageView.setImageURI(picUrl, key.getBytes());
    }
}
