/*
 * Presses and releases the shoot button once and checks the selected gun of the creator's default
 * vehicle. It checks the bullets the gun fires, the ammo it spends, and the count shown on the gun
 * button.
 */
package com.pelmerio.hyperflight.vehiclecontrol.gun;

import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.creator;
import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.frames;
import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.play;
import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GunManagerTest {

    @Test
    public void shootButtonFiresABulletFromEachGun() throws Exception {
        VehicleCreatorActivity activity = creator(-1);
        VehicleControl control = play(activity);
        // The Trainer's two machine guns share one manager and its 200 rounds.
        GunManager gun = control.gunManagers.getSelected();
        assertTrue(gun instanceof MachineGunManager);

        touch(control.getViewHolder().shootButton, MotionEvent.ACTION_DOWN, 0, 0);
        // Two frames held and then two frames released make one short press.
        frames(activity, 2);
        touch(control.getViewHolder().shootButton, MotionEvent.ACTION_UP, 0, 0);
        frames(activity, 2);
        // One press gives two bullets, one per gun, yet ammo falls by only one, from 200 to 199.
        assertEquals(2, gun.activeBullets.size());
        assertEquals(199, gun.ammo);
        for (Bullet bullet : gun.activeBullets) {
            // Each bullet's entity is parented to the creator's scene.
            assertSame(activity.getScene(), ((Object3D) bullet.entity).getParent());
        }
        TextView ammoView = control.getViewHolder().gunButton.findViewById(R.id.TextView);
        // The gun button's label shows the same 199.
        assertEquals("199", ammoView.getText().toString());
    }
}
