/*
 * Abstract base for enemy types of the destroy-enemies challenge, holding the owning challenge.
 * Subclasses must implement init and create; the other hooks do nothing unless overridden.
 */
package com.pelmerio.hyperflight.challenge.enemies;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.hyperflight.challenge.DestroyEnemiesChallenge;
import com.pelmerio.hyperflight.challenge.Element;
import com.pelmerio.hyperflight.piece.GunPiece;

public abstract class BaseEnemy implements EventListeners.OnDestroyListener {

    protected final DestroyEnemiesChallenge challenge;

    public BaseEnemy(DestroyEnemiesChallenge challenge) {
        this.challenge = challenge;
    }

    public void update(float deltaTime) {
    }

    public abstract void init();

    public abstract void create(Element element);

    public void animateElement(float deltaTime, Element element) {
    }

    public void onTargetLock(Element element, float targetRadius) {
    }

    public void onTargetHit(Element element, GunPiece gunPiece) {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Divides h by 48, rounds with Mathf.roundTo at step 5, then truncates to int; for example, h
     * = 480 gives 10.
     */
    public static int calculateHP(float h) {
        return (int) Mathf.roundTo(h / 48, 5);
    }
}
