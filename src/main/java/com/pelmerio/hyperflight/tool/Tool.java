/*
 * Base class for vehicle-editor tools. It holds the activity, the orbit and cancel-selection flags
 * read through getters, and empty event hooks that subclasses override. createToolOptionsView
 * finds an icon and a layout by resource names derived from the class name, inflates the options
 * view the first time, and reattaches it on later calls.
 */
package com.pelmerio.hyperflight.tool;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;

public class Tool {

    /**
     * Set by a subclass constructor. When true, createToolOptionsView shows an options panel;
     * otherwise it hides it.
     */
    protected boolean useToolOptions;
    /**
     * Orbiting starts enabled and selection starts uncancelled. Subclasses change both flags
     * during gestures.
     */
    protected boolean enableOrbitControls = true;
    protected boolean cancelActionSelection = false;
    protected View toolOptionsView;

    protected final VehicleCreatorActivity activity;

    public Tool(VehicleCreatorActivity activity) {
        this.activity = activity;
    }

    public boolean isEnableOrbitControls() {
        return enableOrbitControls;
    }

    public void setEnableOrbitControls(boolean enableOrbitControls) {
        this.enableOrbitControls = enableOrbitControls;
    }

    public boolean isCancelActionSelection() {
        return cancelActionSelection;
    }

    public void setCancelActionSelection(boolean cancelActionSelection) {
        this.cancelActionSelection = cancelActionSelection;
    }

    /**
     * Create the tool options view.
     */
    public void createToolOptionsView() {
        if (useToolOptions) {
            FrameLayout frameLayout = activity.findViewById(R.id.FLToolOptions);
            // Clears whatever another tool put in the panel before this tool's view is added.
            frameLayout.removeAllViews();

            // Set the tool image.
            String className = getClass().getSimpleName().replace("Tool", "");

            String toolName = StringUtils.toLowerUnderscoreCase(className);
            String packageName = activity.getPackageName();

            ImageView imageView = activity.findViewById(R.id.IVToolOptions);
            Resources resources = activity.getResources();
            // getIdentifier returns 0 when no resource has that name, so each tool needs matching
            // icon_tool_ and tool_options_ resources.
            int resourceId = resources.getIdentifier("icon_tool_" + toolName, "drawable", packageName);
            imageView.setImageResource(resourceId);

            // The view is inflated only once and kept, so listeners set on it by a subclass stay
            // in place across activations. attachToRoot is false because the view is added
            // explicitly below.
            if (toolOptionsView == null) {
                resourceId = resources.getIdentifier("tool_options_" + toolName, "layout", packageName);

                toolOptionsView = LayoutInflater.from(activity).inflate(resourceId, frameLayout, false);
            }

            // Add the view to this tool.
            frameLayout.addView(toolOptionsView);

            // Show the tool options layout.
            activity.findViewById(R.id.LLToolOptions).setVisibility(View.VISIBLE);
        } else {
            // Hide the tool options layout.
            activity.findViewById(R.id.LLToolOptions).setVisibility(View.GONE);
        }
    }

    /**
     * Listens to changes that occur with the tool.
     */
    public void onChange(Tool previous, Tool current) {
    }


    public void onTouchEvent(MotionEvent event) {
    }

    public void onActionDown(Raycaster raycaster) {
    }

    public void onActionMove(Raycaster raycaster) {
    }

    public void onActionUp(Raycaster raycaster) {
    }

    public void onActionSelection(RaycastHit<Object3D> h) {
    }

    public void onRender() {
    }

    public void onClear() {
    }
}
