// Stand-in for Fresco's drawee view: an ImageView that shows its hierarchy, whose images its
// controller fetches through the pipeline.
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class SimpleDraweeView extends ImageView {
    private GenericDraweeHierarchy hierarchy;
    private PipelineDraweeController controller;

    public SimpleDraweeView(Context context) {
        super(context);
        init(null);
    }

    /**
     * XML attributes are not read here, unlike Fresco, which builds the hierarchy from them.
     */
    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(null);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(null);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(null);
    }

    public SimpleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context);
        init(hierarchy);
    }

    private void init(GenericDraweeHierarchy hierarchy) {
        this.hierarchy = hierarchy != null ? hierarchy : new GenericDraweeHierarchy(getResources());
        setImageDrawable(this.hierarchy.e);
    }

    public GenericDraweeHierarchy getHierarchy() {
        return hierarchy;
    }

    public PipelineDraweeController getController() {
        return controller;
    }

    /**
     * The controller attaches at once here, unlike Fresco, which waits until the view is attached
     * to a window.
     */
    public void setController(PipelineDraweeController controller) {
        if (this.controller != null) {
            this.controller.detach();
        }
        this.controller = controller;
        setImageDrawable(hierarchy.e);
        if (controller != null) {
            controller.attach(hierarchy);
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        setController(new PipelineDraweeController(Fresco.a.b, ImageRequestBuilder.newBuilderWithSource(uri).build()));
    }
}
