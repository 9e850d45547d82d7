/*
 * Shows an APP_RATING ContentDialog on a Robolectric activity and finds its views by id in the
 * returned layout. It checks the message passed in, both button labels, a visible cancel button
 * and an image.
 */
package com.pelmerio.bricks3dengine.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentDialogTest {

    @Test
    public void appRatingDialogShowsMessageImageAndNamedButtonTexts() {
        // setup takes the activity through create, start and resume, so a dialog can be shown on
        // it.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View layout = ContentDialog.show(activity, ContentDialog.Type.APP_RATING, "Enjoying it?");

        assertEquals("Enjoying it?", ((TextView) layout.findViewById(R.id.TextView)).getText().toString());
        // Texts looked up by name at run time ("rate_it", "not_now"), not their humanized fallbacks.
        assertEquals("Rate it", ((Button) layout.findViewById(R.id.BTConfirm)).getText().toString());
        Button cancel = layout.findViewById(R.id.BTCancel);
        assertEquals("Not now", cancel.getText().toString());
        // For this dialog type the cancel button is shown.
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertNotNull(((ImageView) layout.findViewById(R.id.ImageView)).getDrawable());
    }
}
