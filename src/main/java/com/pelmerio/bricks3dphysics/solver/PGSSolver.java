/*
 * Resolves constraints between pairs of bodies by repeatedly applying clamped impulses. The calls
 * must come in order within each step. addAllConstraints queues the step's constraints. preSolve
 * updates every constraint and its enabled rows from velocities that include the applied force and
 * torque, then warm-starts each constraint. solve runs maxIterations sweeps that apply each row's
 * impulse to the per-body velocity deltas held in SolveProperties. postSolve reports contact
 * impulses to listeners, adds the deltas to dynamic bodies and empties the queue.
 */
package com.pelmerio.bricks3dphysics.solver;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.TupleDictionary;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.constraints.ConstraintRow;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;

public class PGSSolver {

    private final World world;

    /**
     * Holds constraints for the current step only; postSolve clears it, so they must be re-added
     * before each preSolve.
     */
    private final ArrayList<Constraint> constraints = new ArrayList<>();

    /**
     * Number of full sweeps over all rows in solve; zero or a negative value makes solve do
     * nothing.
     */
    private int maxIterations = 10;

    private float warmStartingFactor = 0.65F;

    /**
     * Iterative constraint solver for rigid bodies.
     *
     * @param world The simulation world.
     */
    public PGSSolver(World world) {
        this.world = world;
    }

    public int getMaxIterations() {
        return this.maxIterations;
    }

    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    public float getWarmStartingFactor() {
        return this.warmStartingFactor;
    }

    public void setWarmStartingFactor(float warmStartingFactor) {
        this.warmStartingFactor = warmStartingFactor;
    }

    /**
     * Adds the given constraints to be solved.
     *
     * @param constraints The list of constraints.
     */
    public void addAllConstraints(ArrayList<? extends Constraint> constraints) {
        // Appends without checking for duplicates, so a constraint added twice is updated and
        // solved twice in the step.
        this.constraints.addAll(constraints);
    }

    /**
     * Computes jacobian and sets initial values to constraints before starts the iterative process.
     */
    public void preSolve(float deltaTime) {
        Vector3 tmpLinearVelocityA = Vector3Pool.get();
        Vector3 tmpAngularVelocityA = Vector3Pool.get();
        Vector3 tmpLinearVelocityB = Vector3Pool.get();
        Vector3 tmpAngularVelocityB = Vector3Pool.get();

        for (Constraint constraint : this.constraints) {
            constraint.update(deltaTime);

            // Starts from the body's current velocities so the rows see the velocity after this
            // step's force and torque but before any constraint impulse.
            tmpLinearVelocityA.copy(constraint.bodyA.linearVelocity);
            tmpAngularVelocityA.copy(constraint.bodyA.angularVelocity);
            tmpLinearVelocityB.copy(constraint.bodyB.linearVelocity);
            tmpAngularVelocityB.copy(constraint.bodyB.angularVelocity);

            // Only dynamic bodies get the force and torque terms; invMass and invInertiaWorld come
            // from SolveProperties, which zeroes both for a sleeping body, so its predicted
            // velocity stays as it was.
            if (constraint.bodyA.getType() == Body.Type.DYNAMIC) {
                tmpLinearVelocityA.multiplyAdd(constraint.bodyA.solveProperties.invMass * deltaTime, constraint.bodyA.getForce());
                Matrix3.integrate(constraint.bodyA.solveProperties.invInertiaWorld, deltaTime, constraint.bodyA.getTorque(), tmpAngularVelocityA);
            }

            if (constraint.bodyB.getType() == Body.Type.DYNAMIC) {
                tmpLinearVelocityB.multiplyAdd(constraint.bodyB.solveProperties.invMass * deltaTime, constraint.bodyB.getForce());
                Matrix3.integrate(constraint.bodyB.solveProperties.invInertiaWorld, deltaTime, constraint.bodyB.getTorque(), tmpAngularVelocityB);
            }

            // Disabled rows are not updated here and are skipped in solve as well, so they never
            // apply an impulse.
            for (ConstraintRow row : constraint.rows) {
                if (!row.enabled) continue;
                row.update(constraint, tmpLinearVelocityA, tmpAngularVelocityA, tmpLinearVelocityB, tmpAngularVelocityB);
            }

            // Warm starting comes after all of this constraint's rows are updated, so it works
            // with this step's row data.
            constraint.warmStart(this.warmStartingFactor);
        }

        Vector3Pool.free(tmpLinearVelocityA)
                .free(tmpAngularVelocityA)
                .free(tmpLinearVelocityB)
                .free(tmpAngularVelocityB);
    }

    /**
     * Solving the constraints iteratively.
     */
    public void solve() {
        // Each row reads the velocity deltas that earlier rows in the same sweep have already
        // changed, so later rows correct against the latest values.
        for (int iteration = 0; iteration < this.maxIterations; iteration++) {
            for (Constraint constraint : this.constraints) {
                for (ConstraintRow row : constraint.rows) {
                    if (!row.enabled) continue;

                    // Jacobian times the accumulated solver velocities of both bodies, which
                    // already include impulses from rows earlier in the sweep.
                    float relativeVelocity = (
                            // linearJA * linearVelocityA
                            row.linearAxisJA.dot(constraint.bodyA.solveProperties.linearVelocity)

                                    +
                                    // linearJB * linearVelocityB
                                    row.linearAxisJB.dot(constraint.bodyB.solveProperties.linearVelocity)

                                    +
                                    // angularJA * angularVelocityA
                                    row.angularAxisJA.dot(constraint.bodyA.solveProperties.angularVelocity)

                                    +
                                    // angularJB * angularVelocityB
                                    row.angularAxisJB.dot(constraint.bodyB.solveProperties.angularVelocity)
                    );

                    // Impulse change for this row, taken from its right-hand side and the current
                    // relative velocity scaled by invJD.
                    float impulse = row.rhs - relativeVelocity * row.invJD;

                    // Clamps the accumulated impulse, not the change, into minImpulse to
                    // maxImpulse; for example totalImpulse 2, impulse -3 and minImpulse 0 give -1,
                    // so impulse becomes -2 and totalImpulse ends at 0.
                    if (row.totalImpulse + impulse < row.minImpulse) {
                        impulse = row.minImpulse - row.totalImpulse;
                    } else if (row.totalImpulse + impulse > row.maxImpulse) {
                        impulse = row.maxImpulse - row.totalImpulse;
                    }

                    row.totalImpulse += impulse;

                    // Applies the clamped change through the row's precomputed iMJ vectors to both
                    // bodies' linear and angular deltas.
                    constraint.bodyA.solveProperties.linearVelocity.multiplyAdd(impulse, row.iMJlA);
                    constraint.bodyB.solveProperties.linearVelocity.multiplyAdd(impulse, row.iMJlB);
                    constraint.bodyA.solveProperties.angularVelocity.multiplyAdd(impulse, row.iMJaA);
                    constraint.bodyB.solveProperties.angularVelocity.multiplyAdd(impulse, row.iMJaB);

                    constraint.onAfterIterate(row);
                }
            }
        }
    }

    /**
     * Updates the velocities of objects with the new velocities calculated in the constraint solver.
     */
    public void postSolve() {
        // Call onSolveContact callbacks.
        if (this.world.eventListeners.has(EventListeners.OnContactListener.class)) {
            // Listeners are looked up once, then called from the last entry to the first for every
            // contact constraint of each new contact.
            ArrayList<EventListeners.OnContactListener> listeners = this.world.eventListeners.get(EventListeners.OnContactListener.class);
            TupleDictionary<ContactDetails> newContacts = this.world.narrowphase.getNewContacts();
            for (int i2 = 0, ln2 = newContacts.size(); i2 < ln2; i2++) {
                ContactDetails contactDetails = newContacts.valueAt(i2);
                for (ContactConstraint contactConstraint : contactDetails.contactConstraints) {
                    // Only the first row's accumulated impulse is reported, as an absolute value.
                    ConstraintRow row = contactConstraint.rows.get(0);
                    float totalImpulse = Math.abs(row.totalImpulse);
                    for (int i3 = listeners.size() - 1; i3 >= 0; i3--) {
                        EventListeners.OnContactListener listener = listeners.get(i3);
                        listener.onSolveContact(contactDetails, contactConstraint, totalImpulse);
                    }
                }
                // Empties the contact's constraint list once its callbacks have run.
                contactDetails.contactConstraints.clear();
            }
        }

        // Adds each dynamic body's solver deltas to its real velocities; other body types keep
        // theirs untouched.
        for (Body body : this.world.getBodies()) {
            if (body.getType() == Body.Type.DYNAMIC) {
                body.linearVelocity.add(body.solveProperties.linearVelocity);
                body.angularVelocity.add(body.solveProperties.angularVelocity);
            }
        }
        this.constraints.clear();
    }
}
