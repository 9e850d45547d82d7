/*
 * Builds a beacon light whose lamp (geometry group 0) and base take separate colours, and animates
 * the lamp by blinking a glowing sprite. getGeometry measures the lamp's centre height once, and
 * onCreateAnimation uses that height to place the sprite. Per-piece animation state lives in the
 * vehicle controller's tags map under a key built from the mesh id, so onCreateAnimation must run
 * before animate and onDestroyAnimation for the same view. The sprite texture is shared in the
 * same map under a single key. The blink mode comes from the piece config, where reset writes it
 * as an enum ordinal.
 */
package com.pelmerio.hyperflight.piece;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

/**
 * 信标灯部件
 */
public class BeaconLightPiece extends ConfigurablePiece implements AnimatablePiece {
    /**
     * NaN marks the offset as not yet measured; getGeometry fills it in on its first call and
     * keeps it after that.
     */
    private float lightOffsetY = Float.NaN; // 灯球部分中心的Y轴偏移值

    public BeaconLightPiece(PieceHelper helper) {
        super(helper);
    }

    /**
     * {@inheritDoc}
     * 获取Y轴偏移值
     */
    @Override public Geometry getGeometry() {
        Geometry geometry = super.getGeometry();
        // 计算灯球部分（第0组）包围盒中心的Y轴偏移值
        if (Float.isNaN(lightOffsetY)) {
            // Only vertices whose group entry is 0 are added, so the box spans the lamp alone and
            // its centre Y is where the glow belongs; for example, lamp vertices from y=10 to y=20
            // give 15.
            Box3 boundingBox = new Box3();
            Vector3 vertex = new Vector3();
            for (int i = 0; i < geometry.vertices.count(); i++) {
                if (geometry.groups.get(i) == 0) {
                    vertex.fromArrayBuffer(geometry.vertices, i);
                    boundingBox.expand(vertex);
                }
            }
            lightOffsetY = boundingBox.getCenter().y;
        }
        return geometry;
    }

    /**
     * {@inheritDoc}
     * 灯球与底座分别使用各自的颜色
     */
    @Override public Material createMaterial(int... colors) {
        // The defaults handed to parseColors are 0 for the lamp slot and #b7b7b7 for the base
        // slot. super.getGeometry() is used here, so building the material does not run the offset
        // measurement.
        int[] parsedColors = PieceHelper.parseColors(new Object[] { 0, "#b7b7b7" }, colors);
        return MultiMaterial.createFromGeometry(super.getGeometry(), new Material[] {
                super.createMaterial(parsedColors[0]), super.createMaterial(parsedColors[1]) });
    }

    /**
     * {@inheritDoc}
     */
    @Override public void reset() {
        super.reset();
        // The mode is stored as an ordinal so that BlinkMode.valueOf(int) can turn the config
        // value back into a mode.
        values.put("blink_mode", BlinkMode.SLOW_BLINK.ordinal());
    }

    @Override public boolean onCreateAnimation(VehicleControl vehicleControl, PieceView view) {
        // The mesh id makes the key unique per beacon, so several beacons on one vehicle keep
        // separate timers and materials. An entry that is already present is reused, not replaced.
        String animationKey = AnimationData.ANIMATION_KEY + view.viewMesh.id;
        if (!vehicleControl.tags.containsKey(animationKey)) {
            vehicleControl.tags.put(animationKey, new AnimationData());
        }
        final AnimationData animationData = (AnimationData) vehicleControl.tags.get(animationKey);
        animationData.multiMaterial = (MultiMaterial) view.viewMesh.getMaterial();
        // Slot 0 is the lamp; its current material is kept so it can be restored on every dark
        // frame and on destroy.
        animationData.originMaterial = animationData.multiMaterial.get(0);

        float[] hsv = new float[3];
        Color.colorToHSV(animationData.originMaterial.getColor(), hsv);
        // Forcing saturation and value to 1 keeps only the hue, so a dull lamp colour such as HSV
        // (120, 0.4, 0.5) lights as pure green (120, 1, 1).
        hsv[1] = 1; hsv[2] = 1;
        animationData.lightMaterial = new MeshMaterial(Color.HSVToColor(hsv));

        // The texture is loaded once per controller and shared by every beacon's sprite; nearest
        // filtering keeps its pixels sharp when the sprite is scaled up.
        if (!vehicleControl.tags.containsKey("beaconLightTexture")) {
            Texture texture = new Texture(vehicleControl.activity, R.drawable.beacon_light_sprite);
            texture.setFilter(Filter.NEAREST);
            vehicleControl.tags.put("beaconLightTexture", texture);
        }
        SpriteMaterial spriteMaterial = new SpriteMaterial((Texture) vehicleControl.tags.get("beaconLightTexture"));
        spriteMaterial.setColor(animationData.lightMaterial.getColor());
        spriteMaterial.setTransparent(true);
        spriteMaterial.setPremultipliedAlpha(true);
        // Additive blending with premultiplied alpha makes the glow brighten whatever lies behind
        // it, not cover it.
        spriteMaterial.setBlending(Material.Blending.ADDITIVE);
        animationData.sprite = new Sprite(spriteMaterial);
        // The sprite is a child of the mesh, so this offset is in the mesh's space. It needs
        // getGeometry to have run first so that lightOffsetY holds a number.
        animationData.sprite.position.y += lightOffsetY;
        animationData.sprite.setRenderOrder(1);
        // The glow is five times the larger footprint side; for example, width 8 and depth 4 give
        // a 40 by 40 sprite.
        float scale = Math.max(view.width, view.depth) * 5;
        animationData.sprite.setWidth(scale);
        animationData.sprite.setHeight(scale);
        animationData.sprite.setVisible(false);
        view.viewMesh.addChild(animationData.sprite);
        // A steady beacon is lit once here, because animate returns at once for STEADY and never
        // touches the sprite or slot 0.
        animationData.blinkMode = BlinkMode.valueOf(view.config.getInt("blink_mode"));
        if (animationData.blinkMode == BlinkMode.STEADY) {
            animationData.sprite.setVisible(true);
        }
        if (animationData.blinkMode == BlinkMode.STEADY) {
            animationData.multiMaterial.set(0, animationData.lightMaterial);
        }
        return true;
    }

    @Override public void onDestroyAnimation(VehicleControl vehicleControl, PieceView view) {
        String animationKey = AnimationData.ANIMATION_KEY + view.viewMesh.id;
        AnimationData animationData = (AnimationData) vehicleControl.tags.get(animationKey);
        // Detaches the sprite and puts back the original lamp material, so the mesh is left as it
        // was before onCreateAnimation.
        view.viewMesh.removeChild(animationData.sprite);
        animationData.multiMaterial.set(0, animationData.originMaterial);
        vehicleControl.tags.remove(animationKey);

        // The shared texture is released and removed here, so the next onCreateAnimation loads a
        // new one.
        if (vehicleControl.tags.containsKey("beaconLightTexture")) {
            ((Texture) vehicleControl.tags.get("beaconLightTexture")).onDestroy();
            vehicleControl.tags.remove("beaconLightTexture");
        }
    }

    @Override public void animate(float delta, VehicleControl vehicleControl, PieceView view) {
        AnimationData animationData = (AnimationData) vehicleControl.tags.get(AnimationData.ANIMATION_KEY + view.viewMesh.id);
        if (animationData.blinkMode == BlinkMode.STEADY) {
            return;
        }

        // In SLOW_BLINK the glow is lit for the first half of each one-second cycle. Visibility is
        // decided before the reset, so the frame that reaches 1 is dark; the timer then restarts
        // from 0 and gets this frame's delta added.
        if (animationData.blinkMode == BlinkMode.SLOW_BLINK) {
            animationData.sprite.setVisible(animationData.elapsedTime < 0.5f);
            if (animationData.elapsedTime >= 1) {
                animationData.elapsedTime = 0;
            }
        } else if (animationData.blinkMode == BlinkMode.FAST_BLINK) {
            // FAST_BLINK gives two 0.1-second flashes, at 1.2 to 1.3 s and at 1.4 to 1.5 s, then
            // resets at 1.5 s, so each cycle opens with a long dark gap.
            boolean visible = (animationData.elapsedTime >= 1.2f && animationData.elapsedTime <= 1.3f)
                    || (animationData.elapsedTime >= 1.4f && animationData.elapsedTime <= 1.5f);
            animationData.sprite.setVisible(visible);
            if (animationData.elapsedTime >= 1.5f) {
                animationData.elapsedTime = 0;
            }
        }

        // Slot 0 follows the sprite, so the lamp body looks lit only while the glow shows.
        animationData.multiMaterial.set(0, animationData.sprite.isVisible() ? animationData.lightMaterial
                : animationData.originMaterial);

        // The timer is advanced after the checks, so a frame's own delta first counts on the next
        // frame.
        animationData.elapsedTime += delta;
    }

    /**
     * {@inheritDoc}
     */
    @Override public boolean isUsePieceSettings() {
        return true;
    }

    /**
     * Holds the per-view animation state, stored in the controller's tags map under ANIMATION_KEY
     * plus the mesh id.
     */
    private static class AnimationData {
        private static final String ANIMATION_KEY = "animationData-";

        private MultiMaterial multiMaterial;
        private Material originMaterial;
        private Material lightMaterial;
        private Sprite sprite;
        private BlinkMode blinkMode;
        private float elapsedTime; // 动画已播放秒数
    }

    public enum BlinkMode {
        STEADY, // 稳定亮着
        SLOW_BLINK, // 缓慢闪烁
        FAST_BLINK; // 快速闪烁

        /**
         * Searches the declared order linearly; an ordinal outside 0 to 2 returns null.
         */
        public static BlinkMode valueOf(int ordinal) {
            for (BlinkMode mode : values()) {
                if (mode.ordinal() == ordinal) {
                    return mode;
                }
            }
            return null;
        }
    }
}
