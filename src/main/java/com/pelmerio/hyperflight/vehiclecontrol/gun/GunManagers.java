/*
 * Keeps one GunManager for each distinct gun piece definition on the vehicle. When the first piece
 * of a definition is added, it builds the matching subclass and loads that gun's shoot sound. It
 * tracks which manager the gun button controls, cycling with next and refreshing the button's
 * image and ammo text. It forwards the init, per-frame update and destroy calls to every manager.
 */
package com.pelmerio.hyperflight.vehiclecontrol.gun;

import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.piece.BombPiece;
import com.pelmerio.hyperflight.piece.GunPiece;
import com.pelmerio.hyperflight.piece.MachineGunPiece;
import com.pelmerio.hyperflight.piece.MissilePiece;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.piece.RocketPodPiece;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;
import com.pelmerio.hyperflight.vehiclecontrol.ViewHolder;

import java.util.ArrayList;

public class GunManagers implements EventListeners.OnDestroyListener {
    private final ArrayList<GunManager> data = new ArrayList<>();
    private final VehicleControl vehicleControl;
    /**
     * Stays at -1 until next is first called. getSelected treats -1 as the first manager.
     */
    private int selectedIndex = -1;

    public GunManagers(VehicleControl vehicleControl) {
        this.vehicleControl = vehicleControl;
    }

    public boolean isEnabled() {
        return !data.isEmpty();
    }

    public void add(PieceView gunPiece) {
        GunPiece gun = (GunPiece) gunPiece.piece;
        // Managers are matched by the identity of the piece definition, so pieces sharing one
        // definition share ammo and timing.
        GunManager gunManager = get(gunPiece);
        if (gunManager == null) {
            if (gun instanceof MachineGunPiece) {
                gunManager = new MachineGunManager(vehicleControl, gun);
            } else if (gun instanceof RocketPodPiece) {
                gunManager = new RocketPodManager(vehicleControl, gun);
            } else if (gun instanceof MissilePiece) {
                gunManager = new MissileManager(vehicleControl, gun);
            } else if (gun instanceof BombPiece) {
                gunManager = new BombManager(vehicleControl, gun);
            }
            String shootSoundId = gun.getShootSoundId();
            if (shootSoundId != null) {
                // Each sound is loaded once per manager, and GunManager.onDestroy removes it.
                vehicleControl.activity.soundHandler.addSound(shootSoundId, "sounds/" + shootSoundId + ".ogg", false);
            }
            data.add(gunManager);
        }
        int totalAmmo = gun.getTotalAmmo();
        // A positive total replaces the current ammo each time a piece is added. BombManager then
        // adds one per piece on top of it.
        if (totalAmmo > 0) gunManager.ammo = totalAmmo;
        gunManager.addGunPiece(gunPiece);
    }

    public synchronized void next() {
        ViewHolder viewHolder = vehicleControl.getViewHolder();
        // Call this only when isEnabled() is true. With three managers, the index runs -1, 0, 1,
        // 2, 0.
        selectedIndex = (selectedIndex + 1) % data.size();
        for (GunManager gunManager : data) {
            gunManager.selected = false;
            // Clearing shooting stops a held trigger from carrying over to the newly selected gun.
            gunManager.shooting = false;
        }
        GunManager gunManager = getSelected();
        gunManager.selected = true;
        gunManager.updateAmmoView();
        ImageView imageView = viewHolder.gunButton.findViewById(R.id.ImageView);
        // The tinted button image is built once per manager and cached in bitmap.
        if (gunManager.bitmap == null)
            gunManager.bitmap = ImageUtils.tint(gunManager.piece.getImage(), 0xffc7c7c7);
        imageView.setImageBitmap(gunManager.bitmap);
    }

    public synchronized void update(float deltaTime) {
        for (GunManager gunManager : data) {
            gunManager.update(deltaTime);
        }
    }

    public GunManager getSelected() {
        return data.isEmpty() ? null : selectedIndex >= 0 ? data.get(selectedIndex) : data.get(0);
    }

    public void init() {
        for (GunManager gunManager : data) {
            gunManager.init();
        }
    }

    @Override
    public void onDestroy() {
        for (GunManager gunManager : data) {
            gunManager.onDestroy();
        }
        data.clear();
    }

    public GunManager get(PieceView gunPieceView) {
        for (GunManager gunManager : data) {
            if (gunManager.piece == gunPieceView.piece) {
                return gunManager;
            }
        }
        return null;
    }
}
