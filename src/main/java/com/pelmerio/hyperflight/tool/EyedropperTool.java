/*
 * Copies a tapped piece's color into the color picker. init hides the side columns and tool
 * options and shows an eyedropper HUD. cancel shows the columns again, hides the HUD and returns
 * to the default tool. A tap on a piece calls cancel and then opens the color picker set to that
 * piece's first color, while taps that miss a piece are ignored.
 */
package com.pelmerio.hyperflight.tool;

import android.view.View;
import android.view.ViewStub;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;

public class EyedropperTool extends Tool {
	private View view;

	public EyedropperTool(VehicleCreatorActivity activity) {
		super(activity);
	}

	public void init() {
		activity.findViewById(R.id.LLColumnLeft).setVisibility(View.GONE);
		activity.findViewById(R.id.LLColumnRight).setVisibility(View.GONE);
		activity.findViewById(R.id.LLToolOptions).setVisibility(View.GONE);

		// A ViewStub can be inflated only once, so the inflated view is kept and reused on later
		// calls.
		if (view == null) {
			view = ((ViewStub) activity.findViewById(R.id.VSEyedropperToolHUD)).inflate();
			view.findViewById(R.id.BTCancel).setOnClickListener(view -> cancel());
		}

		view.setVisibility(View.VISIBLE);
	}

	public void cancel() {
		activity.findViewById(R.id.LLColumnLeft).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.LLColumnRight).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.FLEyedropperToolHUD).setVisibility(View.GONE);
		activity.setDefaultToolSelected();
	}

	@Override
	public void onActionSelection(RaycastHit<Object3D> hit) {
		if (!PieceHelper.isPiece(hit.object))
			return;

		final PieceView pieceView = (PieceView) hit.object.getTag();
		cancel();

		final ColorPicker colorPicker = activity.getColorPicker();
		// Only the piece's first color is taken, even if it has more.
		colorPicker.setCurrentColor(pieceView.colors[0]);
		colorPicker.show();
	}
}
