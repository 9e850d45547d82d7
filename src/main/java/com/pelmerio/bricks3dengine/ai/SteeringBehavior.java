/*
 * Computes steering forces for a SteeringAgent: each subclass fills the caller's output vector
 * from the agent's position, velocity, orientation and maxSpeed and returns it. Seek, Arrive and
 * Flee return a desired velocity minus the current velocity. FollowPath and Pursuit hand their
 * work to embedded Seek or Arrive instances, setting those instances' agent before each call.
 * Temporaries are borrowed from Vector3Pool and freed before returning on every path. When Flee or
 * ObstacleAvoidance find nothing to react to, they leave output as the caller passed it.
 */
package com.pelmerio.bricks3dengine.ai;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.GridIndex;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

import java.util.ArrayList;
import java.util.List;

public abstract class SteeringBehavior {
    /**
     * Read by calculateForce and assigned from outside; FollowPath and Pursuit copy their own
     * agent into their embedded behaviors here before each call.
     */
    protected SteeringAgent agent;
    protected boolean enabled = true;
    protected float weight = 1.0f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /**
     * Writes the force into output and returns the same vector, so callers can reuse one instance
     * without allocating.
     */
    public abstract Vector3 calculateForce(float deltaTime, Vector3 output);

    public static class ForwardBehavior extends SteeringBehavior {

        @Override
        public Vector3 calculateForce(float deltaTime, Vector3 output) {
            // Rotates the local +z axis by the agent's orientation and scales it to maxSpeed,
            // giving a full-speed push along the agent's heading.
            return output.set(0, 0, 1)
                .applyQuaternion(agent.quaternion)
                .multiply(agent.maxSpeed);
        }
    }

    public static class FleeBehavior extends SteeringBehavior {
        private Vector3 target;
        private float panicDistance = 10f;

        public void setTarget(Vector3 target) {
            this.target = target;
        }

        public void setPanicDistance(float panicDistance) {
            this.panicDistance = panicDistance;
        }

        @Override
        public Vector3 calculateForce(float deltaTime, Vector3 output) {
            // Both sides are squared so the range check needs no square root; for example, a
            // panicDistance of 10 is compared against a squared distance of 100.
            final float panicDistanceSquared = panicDistance * panicDistance;
            float distanceToSquared = agent.position.distanceToSq(target);

            if (distanceToSquared <= panicDistanceSquared) {
                final Vector3 desiredVelocity = Vector3Pool.get();

                // From target to agent
                desiredVelocity.subVectors(agent.position, target).normalize();

                // If the agent sits on the target, the difference is zero, so a fixed +z direction
                // is used to still produce a flee force.
                if (desiredVelocity.isZero())
                    desiredVelocity.set(0, 0, 1);

                desiredVelocity.multiply(agent.maxSpeed);

                // Steering force is desired velocity minus current velocity, so an agent already
                // fleeing at full speed gets little extra force.
                output.subVectors(desiredVelocity, agent.velocity);

                Vector3Pool.free(desiredVelocity);
            }

            return output;
        }
    }

    public static class ObstacleAvoidanceBehavior extends SteeringBehavior {
        private GridIndex obstacles;
        private float agentRadius;
        private float brakingWeight = 1.25f;
        private final ArrayList<Sphere> result = new ArrayList<>();

        public void setObstacles(GridIndex obstacles) {
            this.obstacles = obstacles;
        }

        public void setBrakingWeight(float brakingWeight) {
            this.brakingWeight = brakingWeight;
        }

        public void setAgentRadius(float agentRadius) {
            this.agentRadius = agentRadius;
        }

        @Override
        public Vector3 calculateForce(float deltaTime, Vector3 output) {
            if (this.obstacles == null)
                return output;

            // Scaled by current speed relative to maxSpeed, so the look-ahead shrinks as the agent
            // slows. With agentRadius 2 at half speed it is 10 * 0.5 = 5.
            float squareDiameter = agentRadius * 5;
            float avoidance = squareDiameter * (agent.velocity.length() / agent.maxSpeed);
            final Vector3 localPos = Vector3Pool.get();
            final Vector3 localIntersectionPos = Vector3Pool.get();
            float distToClosestIntersection = Float.MAX_VALUE;

            // Fills the reused result list with obstacles near the agent; the list is cleared at
            // the end of the method so entries do not carry into the next call.
            obstacles.query(agent.position, avoidance, result);

            for (Sphere obstacle : result) {
                // Ignores itself
                if (obstacle.center.isAlmostEquals(agent.position) && Mathf.isAlmostEquals(agentRadius, obstacle.radius)) {
                    continue;
                }

                // In the agent's local frame +z is forward, so the checks below work on simple
                // coordinates.
                Transform.worldPointToLocal(agent.position, agent.quaternion, obstacle.center, localPos);

                // Ignore if it is behind the agent or is too far away
                if (!(localPos.z > 0 && Math.abs(localPos.z) < avoidance)) {
                    continue;
                }

                // Growing the obstacle by the agent's radius lets the agent be tested as a point
                // travelling along the forward ray.
                float expandedRadius = obstacle.radius + agentRadius;

                if (Math.abs(localPos.x) < expandedRadius
                    && Ray.intersectSphere(Vector3.zero, Vector3.forward, localPos, expandedRadius, localIntersectionPos) != null) {
                    // Only the nearest hit along the forward axis sets the force, so farther
                    // obstacles are overridden.
                    if (localIntersectionPos.z < distToClosestIntersection) {
                        distToClosestIntersection = localIntersectionPos.z;
                        output.x = obstacle.radius - localPos.x;
                        output.z = obstacle.radius - localPos.z;
                    }
                }
            }

            // True only if some obstacle was hit; otherwise output is returned untouched.
            if (distToClosestIntersection < Float.MAX_VALUE) {
                float magnitude = (float) Math.hypot(output.x, output.z);
                float invMagnitude = 1 / magnitude;

                // A zero magnitude gives an infinite inverse, and the scaling is skipped in that
                // case.
                if (!Float.isInfinite(invMagnitude)) {
                    // The lateral factor runs from 1 to 2 as the hit gets closer. With avoidance 5
                    // and a hit at 1, it is (5 - 1) / 5 + 1 = 1.8.
                    output.x = output.x * invMagnitude * agent.maxSpeed * ((avoidance - distToClosestIntersection) / avoidance + 1);
                    output.z = output.z * invMagnitude * agent.maxSpeed * brakingWeight;
                    // Rotates the local-frame force back into world space.
                    output.applyQuaternion(agent.quaternion);
                }
            }

            result.clear();

            Vector3Pool.free(localPos).free(localIntersectionPos);

            return output;
        }
    }

    public static class FollowPathBehavior extends SteeringBehavior {
        private List<Vector3> path = new ArrayList<>();
        private float nextWaypointDistance = 1f;
        /**
         * Index of the waypoint being steered to. It may equal path.size(), which marks the path
         * as finished.
         */
        private int currentPosition = 0;
        public final SeekBehavior seekBehavior = new SeekBehavior();
        public final ArriveBehavior arriveBehavior = new ArriveBehavior();

        public void setNextWaypointDistance(float nextWaypointDistance) {
            this.nextWaypointDistance = nextWaypointDistance;
        }

        public void setPath(List<Vector3> path) {
            // Restarts from the first waypoint whenever a new path is set.
            this.currentPosition = 0;
            this.path = path;
        }

        public boolean isFinished() {
            // An empty path never counts as finished, so isFinished cannot be true before a path
            // is given.
            return !path.isEmpty() && currentPosition >= path.size();
        }

        @Override
        public Vector3 calculateForce(float deltaTime, Vector3 output) {
            if (path.isEmpty())
                return output;

            // The index is clamped because currentPosition can equal path.size() once finished,
            // which would otherwise read past the end.
            float distanceSq = path.get(Math.min(currentPosition, path.size() - 1)).distanceToSq(agent.position);
            float nextWaypointDistanceSq = nextWaypointDistance * nextWaypointDistance;

            if (distanceSq < nextWaypointDistanceSq) {
                currentPosition = Math.min(currentPosition + 1, path.size());
            }

            // The last waypoint uses Arrive so the agent slows and stops. For a path of 3,
            // reaching index 2 switches from Seek to Arrive.
            if (currentPosition == path.size() - 1 || isFinished()) {
                arriveBehavior.agent = this.agent;
                arriveBehavior.setTarget(path.get(path.size() - 1));
                return arriveBehavior.calculateForce(deltaTime, output);
            } else {
                seekBehavior.agent = this.agent;
                seekBehavior.setTarget(path.get(currentPosition));
                return seekBehavior.calculateForce(deltaTime, output);
            }
        }
    }

    public static class WanderBehavior extends SteeringBehavior {
        private float distance = 5f;
        private float radius = 1f;
        private float angleChangeFactor = 5f;
        private float currentAngle = 0f;

        public WanderBehavior() {
            // A random start angle keeps wanderers built at the same moment from moving alike.
            currentAngle = Mathf.randomFloat(-Mathf.PI, Mathf.PI);
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        public void setAngleChangeFactor(float angleChangeFactor) {
            this.angleChangeFactor = angleChangeFactor;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }

        @Override
        public Vector3 calculateForce(float deltaTime, Vector3 output) {
            // 1. Reserve a point n meters in front of the character.
            output.copy(agent.velocity).normalize().multiply(distance);

            // 2. Offset it by the point at the current angle on a circle of the given radius.
            output.x += (float) (Math.cos(currentAngle) * radius);
            output.z += (float) (Math.sin(currentAngle) * radius);

            // 3. Randomly change the current angle.
            currentAngle += Mathf.randomFloat(-1, 1) * angleChangeFactor * deltaTime;

            return output;
        }
    }

    public static class PursuitBehavior extends SteeringBehavior {
        private SteeringAgent evader;
        private float predictionFactor = 1f;
        private final SeekBehavior seekBehavior = new SeekBehavior();

        public void setPredictionFactor(float predictionFactor) {
            this.predictionFactor = predictionFactor;
        }

        public void setEvader(SteeringAgent evader) {
            this.evader = evader;
        }

        @Override
        public Vector3 calculateForce(float deltaTime, Vector3 output) {
            Vector3 v = Vector3Pool.get();
            Vector3 agentDirection = Vector3Pool.get();
            Vector3 evaderDirection = Vector3Pool.get();

            v.subVectors(evader.position, agent.position);

            agent.getDirection(agentDirection);
            evader.getDirection(evaderDirection);

            // A positive dot product means the evader lies in front of the agent's heading.
            boolean isAhead = v.dot(agentDirection) > 0;
            boolean isSameDirection = agentDirection.dot(evaderDirection) < -0.95f;

            Vector3Pool.free(agentDirection).free(evaderDirection);

            seekBehavior.agent = agent;

            // In this case the agent seeks the evader's current position with no prediction.
            if (isAhead && isSameDirection) {
                Vector3Pool.free(v);

                seekBehavior.target = evader.position;

                return seekBehavior.calculateForce(deltaTime, output);
            } else {
                // Time to close the gap at the two agents' combined speeds. With a gap of 12,
                // maxSpeed 4 and evader speed 2, it is 12 / 6 = 2.
                float lookAheadTime = v.length() / (agent.maxSpeed + evader.velocity.length());
                Vector3 velocity = Vector3Pool.get();
                Vector3 predictedTarget = Vector3Pool.get();

                velocity.copy(evader.velocity).multiply(lookAheadTime * predictionFactor);
                predictedTarget.addVectors(evader.position, velocity);

                // The predicted point is a pooled vector, so it is freed only after Seek has read
                // it.
                seekBehavior.target = predictedTarget;
                seekBehavior.calculateForce(deltaTime, output);

                Vector3Pool.free(v).free(velocity).free(predictedTarget);

                return output;
            }
        }
    }

    public static class ArriveBehavior extends SteeringBehavior {
        private Vector3 target;
        private float slowingDistance = 1;
        private float tolerance = 0.0001f;

        public void setTarget(Vector3 target) {
            this.target = target;
        }

        public void setSlowingDistance(float slowingDistance) {
            this.slowingDistance = slowingDistance;
        }

        public void setTolerance(float tolerance) {
            this.tolerance = tolerance;
        }

        @Override
        public Vector3 calculateForce(float deltaTime, Vector3 output) {
            final Vector3 desiredVelocity = Vector3Pool.get();

            // From agent to target
            desiredVelocity.subVectors(target, agent.position);

            // Distance between agent and target
            float distance = desiredVelocity.length();

            if (distance > tolerance) {
                // Speed falls linearly inside slowingDistance and is capped at maxSpeed. With
                // maxSpeed 4, slowingDistance 2 and distance 1, speed is 2.
                float speed = Math.min(agent.maxSpeed * (distance / slowingDistance), agent.maxSpeed);

                // Dividing by distance normalises the offset, so the result has length speed.
                desiredVelocity.multiply(speed / distance);
            } else {
                // Within tolerance the desired velocity is zero, so the force below is the negated
                // velocity, which brakes the agent.
                desiredVelocity.setZero();
            }

            output.subVectors(desiredVelocity, agent.velocity);

            Vector3Pool.free(desiredVelocity);

            return output;
        }
    }

    public static class SeekBehavior extends SteeringBehavior {
        private Vector3 target;

        public void setTarget(Vector3 target) {
            this.target = target;
        }

        @Override
        public Vector3 calculateForce(float deltaTime, Vector3 output) {
            final Vector3 desiredVelocity = Vector3Pool.get();

            // From agent to target
            desiredVelocity.subVectors(target, agent.position).normalize();
            desiredVelocity.multiply(agent.maxSpeed);

            output.subVectors(desiredVelocity, agent.velocity);

            Vector3Pool.free(desiredVelocity);

            return output;
        }
    }
}
