/*
 * While this tool is active, marks three mass-weighted centers (all pieces, lift-producing pieces
 * and engines) with colored sprites and axis crosses, and shows the total mass as text. onChange
 * calls show when this tool becomes the new tool and detaches the marker container when it stops
 * being the current one. The container and its markers are built once on the first show and kept
 * afterwards; each later show only recomputes positions and text and attaches the container to the
 * scene again.
 */
package com.pelmerio.hyperflight.tool;

import android.widget.TextView;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.EnginePiece;
import com.pelmerio.hyperflight.piece.HorizontalStabilizerPiece;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.piece.WingPiece;

import java.util.Locale;

/**
 * Tool that shows the centers of mass of the vehicle and its total mass.
 */
public class WeightInfoTool extends Tool {
    /**
     * Holds the three marker sprites in a fixed order (total, lift, engine); show reads them back
     * by child index 0, 1 and 2, so that order must not change.
     */
    private Object3D container;

    /**
     * Constructor.
     *
     * @param activity The reference to the vehicle creator activity.
     */
    public WeightInfoTool(VehicleCreatorActivity activity) {
        super(activity);
        // show writes the mass text into toolOptionsView, which this flag asks the base tool to
        // provide.
        useToolOptions = true;
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        // Switching to this tool rebuilds the display from the current pieces, so markers reflect
        // any edits made while another tool was active.
        if (newTool == this) {
            show();
        } else if (oldTool == this && container != null) container.remove();
    }

    private void show() {
        if (container == null) {
            container = new Object3D();

            // One texture is shared by all three sprite materials, which differ only in color.
            Texture spriteMap = new Texture(activity, R.drawable.center_of_mass);
            spriteMap.setFilter(Filter.NEAREST);

            // Depth testing is off so the markers stay visible through the vehicle pieces, and the
            // additive combine tints the texture with the marker color.
            SpriteMaterial totalMassSpriteMaterial = new SpriteMaterial(spriteMap);
            totalMassSpriteMaterial.setColor(0xff1744);
            totalMassSpriteMaterial.setTextureCombine(Material.TextureCombine.ADD);
            totalMassSpriteMaterial.setDepthTest(false);
            totalMassSpriteMaterial.setOpacity(0.6F);

            SpriteMaterial liftForceMassSpriteMaterial = new SpriteMaterial(spriteMap);
            liftForceMassSpriteMaterial.setColor(0x2979ff);
            liftForceMassSpriteMaterial.setTextureCombine(Material.TextureCombine.ADD);
            liftForceMassSpriteMaterial.setDepthTest(false);
            liftForceMassSpriteMaterial.setOpacity(0.6F);

            SpriteMaterial engineMassSpriteMaterial = new SpriteMaterial(spriteMap);
            engineMassSpriteMaterial.setColor(0x00e676);
            engineMassSpriteMaterial.setTextureCombine(Material.TextureCombine.ADD);
            engineMassSpriteMaterial.setDepthTest(false);
            engineMassSpriteMaterial.setOpacity(0.6F);

            Sprite totalMassSprite = new Sprite(totalMassSpriteMaterial, 32F, 32F);
            totalMassSprite.setRenderOrder(1);
            Sprite liftForceMassSprite = new Sprite(liftForceMassSpriteMaterial, 32F, 32F);
            liftForceMassSprite.setRenderOrder(1);
            Sprite engineMassSprite = new Sprite(engineMassSpriteMaterial, 32F, 32F);
            engineMassSprite.setRenderOrder(1);

            container.addChild(totalMassSprite);
            container.addChild(liftForceMassSprite);
            container.addChild(engineMassSprite);

            // Six vertices form three endpoint pairs, spanning -192 to 192 along Y, X and Z around
            // the sprite; all three lines share this geometry.
            Geometry balanceAxisGeo = new Geometry();
            balanceAxisGeo.setVertices(0F, 192F, 0F, 0F, -192F, 0F, 192F, 0F, 0F, -192F, 0F, 0F,
                    0F, 0F, 192F, 0F, 0F, -192F);

            // Each cross takes its sprite's color so the axes match their center marker.
            LineMaterial totalMassLineMaterial = new LineMaterial(totalMassSpriteMaterial.getColor(), 2F);
            totalMassLineMaterial.setOpacity(0.8F);
            totalMassLineMaterial.setDepthTest(false);

            LineMaterial liftForceMassLineMaterial = new LineMaterial(liftForceMassSpriteMaterial.getColor(), 2F);
            liftForceMassLineMaterial.setOpacity(0.8F);
            liftForceMassLineMaterial.setDepthTest(false);

            LineMaterial engineMassLineMaterial = new LineMaterial(engineMassSpriteMaterial.getColor(), 2F);
            engineMassLineMaterial.setOpacity(0.8F);
            engineMassLineMaterial.setDepthTest(false);

            Line totalMassAxisLine = new Line(balanceAxisGeo, totalMassLineMaterial);
            totalMassAxisLine.setRenderOrder(1);

            Line liftForceMassAxisLine = new Line(balanceAxisGeo, liftForceMassLineMaterial);
            liftForceMassAxisLine.setRenderOrder(1);

            Line engineMassAxisLine = new Line(balanceAxisGeo, engineMassLineMaterial);
            engineMassAxisLine.setRenderOrder(1);

            // Attaching each cross to its sprite makes it follow that sprite's position with no
            // separate update.
            totalMassSprite.addChild(totalMassAxisLine);
            liftForceMassSprite.addChild(liftForceMassAxisLine);
            engineMassSprite.addChild(engineMassAxisLine);
        }

        // These indices rely on the order of addChild calls when the container was built.
        Object3D totalMassCenter = container.getChildAt(0);
        Object3D liftForceMassCenter = container.getChildAt(1);
        Object3D engineMassCenter = container.getChildAt(2);

        // Clears the centers computed on a previous show before accumulating again.
        totalMassCenter.position.set(0F);
        liftForceMassCenter.position.set(0F);
        engineMassCenter.position.set(0F);

        float totalMass = 0F;
        float totalLiftForceMass = 0F;
        float totalEngineMass = 0F;

        // Each center accumulates mass times piece position and is divided by the summed mass
        // afterwards. Example: mass 2 at x=0 and mass 6 at x=4 give a sum of 24 over a mass of 8,
        // so the center is at x=3.
        for (Object3D object : activity.objects) {
            if (PieceHelper.isPiece(object)) {
                final PieceView objectView = (PieceView) object.getTag();

                totalMassCenter.position.multiplyAdd(objectView.colliderShape.mass, object.position);

                // Wings and horizontal stabilizers count toward the lift center; engines count
                // toward the engine center, and main-rotor engines count toward the lift center as
                // well.
                if (objectView.piece instanceof WingPiece || objectView.piece instanceof HorizontalStabilizerPiece) {
                    liftForceMassCenter.position.multiplyAdd(objectView.colliderShape.mass, object.position);
                    totalLiftForceMass += objectView.colliderShape.mass;
                } else if (objectView.piece instanceof EnginePiece) {
                    engineMassCenter.position.multiplyAdd(objectView.colliderShape.mass, object.position);
                    totalEngineMass += objectView.colliderShape.mass;

                    EnginePiece enginePiece = (EnginePiece) objectView.piece;

                    if (enginePiece.getCategory() == EnginePiece.Category.MAIN_ROTOR) {
                        liftForceMassCenter.position.multiplyAdd(objectView.colliderShape.mass, object.position);
                        totalLiftForceMass += objectView.colliderShape.mass;
                    }
                }

                // Every piece, whatever its kind, adds to the total mass.
                totalMass += objectView.colliderShape.mass;
            }
        }

        // When a group has no mass, its center is left at the origin instead of dividing by zero.
        if (totalMass > 0F) totalMassCenter.position.divide(totalMass);
        if (totalLiftForceMass > 0F) liftForceMassCenter.position.divide(totalLiftForceMass);
        if (totalEngineMass > 0F) engineMassCenter.position.divide(totalEngineMass);

        // Locale.ENGLISH keeps the number format independent of the device locale; the pound value
        // uses a factor of 2.205 and both values are rounded to whole numbers, so 10 kg shows as
        // "10 kg / 22 lbs".
        String totalMassText = String.format(Locale.ENGLISH, "%.0f kg / %.0f lbs", totalMass, totalMass * 2.205F);
        ((TextView) toolOptionsView.findViewById(R.id.TVMass)).setText(totalMassText);

        // The container is attached on every show because leaving the tool detaches it; render
        // then redraws the scene with the markers.
        activity.getScene().addChild(container);
        activity.render();
    }
}
