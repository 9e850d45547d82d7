/*
 * Finds the vehicle-control HUD root in the activity and holds its on-screen controls, instrument
 * widgets, top info panel, menu buttons and action buttons as final fields, so callers reach each
 * view directly. The root is reused when it is already in the layout and otherwise inflated from
 * its stub, and every child is then looked up inside that root.
 */
package com.pelmerio.hyperflight.vehiclecontrol;

import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.bricks3dengine.controls.ThrottleControls;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.widget.AttitudeIndicator;
import com.pelmerio.hyperflight.widget.HUDSection;
import com.pelmerio.hyperflight.widget.MenuButton;
import com.pelmerio.hyperflight.widget.Radar;

public class ViewHolder {
    public final FrameLayout container;
    public final DPadControls dPadControls;
    public final ThrottleControls throttleControls;

    public final HUDSection speedIndicator;
    public final HUDSection altitudeIndicator;
    public final Radar radar;
    public final AttitudeIndicator attitudeIndicator;

    public final LinearLayout topPanel;
    public final TextView timeLeft;
    public final TextView targetLeft;

    public final MenuButton gearButton;
    public final MenuButton powerButton;

    public final ImageView pauseButton;
    public final ImageView cameraButton;
    public final ImageView shootButton;
    public final FrameLayout gunButton;

    /**
     * The activation button is typed as a DPadControls view, unlike the action buttons, which are
     * image and frame views.
     */
    public final DPadControls activationButton;

    public ViewHolder(AppCompatActivity activity) {
        // An existing HUD found under this id is reused; otherwise the ViewStub is inflated, which
        // a stub allows only once and which replaces the stub in the layout.
        View view = activity.findViewById(R.id.FLVehicleControlHUD);
        if (view == null) {
            ViewStub viewStub = activity.findViewById(R.id.VSVehicleControlHUD);
            view = viewStub.inflate();
        }
        // The root must be a FrameLayout, and every lookup below searches only inside it, so each
        // id must belong to the HUD layout; an id that is not found leaves its field null.
        container = (FrameLayout) view;

        // Action buttons.
        pauseButton = container.findViewById(R.id.IVPauseButton);
        cameraButton = container.findViewById(R.id.IVCameraButton);
        shootButton = container.findViewById(R.id.IVShootButton);
        gunButton = container.findViewById(R.id.FLGunButton);

        // D-Pads
        dPadControls = container.findViewById(R.id.DPadControls);
        throttleControls = container.findViewById(R.id.ThrottleControls);

        // HUD Indicators
        speedIndicator = container.findViewById(R.id.HUDSSpeed);
        altitudeIndicator = container.findViewById(R.id.HUDSAltitude);
        radar = container.findViewById(R.id.Radar);
        attitudeIndicator = container.findViewById(R.id.AttitudeIndicator);

        // Top panel.
        topPanel = container.findViewById(R.id.LLTopPanel);
        timeLeft = container.findViewById(R.id.TVTimeLeft);
        targetLeft = container.findViewById(R.id.TVTargetLeft);

        // Menu buttons.
        gearButton = container.findViewById(R.id.BTGear);
        powerButton = container.findViewById(R.id.BTPower);

        // Activation button.
        activationButton = container.findViewById(R.id.DPCActivationButton);
    }
}
