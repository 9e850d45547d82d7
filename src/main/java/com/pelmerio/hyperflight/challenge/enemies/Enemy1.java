package com.pelmerio.hyperflight.challenge.enemies;

import com.pelmerio.bricks3dengine.ai.Agent;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;
import com.pelmerio.hyperflight.app.DebugMode;
import com.pelmerio.hyperflight.challenge.DestroyEnemiesChallenge;
import com.pelmerio.hyperflight.challenge.Element;
import com.pelmerio.hyperflight.piece.ColliderShape;
import com.pelmerio.hyperflight.piece.GunPiece;
import com.pelmerio.hyperflight.vehiclecontrol.ParticleSystems;
import com.pelmerio.hyperflight.vehiclecontrol.StageManager;

import java.util.ArrayList;

public class Enemy1 extends BaseEnemy {

    private float mass;

    private float rangeRadius;

    private int baseHP;

    private ArrayList<Vector3> voxels;

    private ArrayList<String> gunNames;

    private Object3D enemyObject;

    public Enemy1(DestroyEnemiesChallenge challenge) {
        super(challenge);
    }

    /**
     * Define as armas (realoca o sistema de coordenadas do eixo de rotação).
     *
     * @param gunObjects os objetos das armas.
     * @return a lista com os nomes das armas.
     */
    private ArrayList<String> setupGuns(ArrayAssoc<Object3D> gunObjects) {
        // Only ids ending in "1" are guns. The support has the same first letter with "2" (A1 with
        // A2). A ray from the support is cast backward, then forward, into the gun, and the first
        // hit becomes the rotation anchor. A gun hit from neither side is left out of the names.
        final Box3 boundingBox = new Box3();
        final ArrayList<String> gunNames = new ArrayList<>();
        final Raycaster raycaster = new Raycaster();
        for (String id : gunObjects) {
            if (!id.endsWith("1")) continue;
            Object3D gunObject = gunObjects.get(id);
            Object3D gunSupport = gunObjects.get(id.substring(0, 1) + "2");
            raycaster.origin.copy(gunSupport.position);
            Vector3[] initialDirections = new Vector3[]{Vector3.back, Vector3.forward};
            for (Vector3 initialDirection : initialDirections) {
                raycaster.direction.copy(initialDirection);
                RaycastHit raycastHit = raycaster.intersectObject(gunObject);
                if (!raycastHit.hasHit) continue;
                Object3D rotationAnchor = new Object3D(); //Que será o "âncora" de rotação da arma.
                rotationAnchor.position.copy(raycastHit.point);
                rotationAnchor.addChild(Transform.objectToLocalSpace(rotationAnchor, gunSupport));
                gunObject.addChild(Transform.objectToLocalSpace(gunObject, rotationAnchor));
                Vector3 initialDirection2 = initialDirection.clone().negate();
                // Holds the direction opposite the ray that hit, which createEnemyAgent reads as
                // the gun's initial direction.
                gunObject.setTag(initialDirection2);
                gunNames.add(gunObject.getName());
                gunObject.updateMatrix(); //Atualiza a matriz de transformação para calcular a posição correta das extremidades.
                //Adiciona o ponto frontal da arma:
                Object3D gunFront = new Object3D();
                // Front sits at the support's box center, moved in z to the face the gun points
                // at. A sign other than 1 picks min.z. Its tag stores the box height, later read
                // as bulletSize.
                boundingBox.setFromObject(gunSupport).getCenter(gunFront.position);
                gunFront.setName("Front");
                gunFront.setTag(boundingBox.getSize().y); //Guarda a altura da arma como "tag".
                //Posiciona o ponto na ponta da arma de acordo com a direção.
                gunFront.position.z = Mathf.sign(initialDirection2.z) == 1 ? boundingBox.max.z : boundingBox.min.z;
                Object3D gunBarrel = Transform.objectToLocalSpace(rotationAnchor, gunFront);
                rotationAnchor.addChild(gunBarrel);
                break;
            }
        }
        return gunNames;
    }

    /**
     * Cria os voxels dos inimigos.
     *
     * @param boundingBox a caixa delimitadora do modelo.
     * @return a lista com os voxels.
     */
    private ArrayList<Vector3> createVoxels(Box3 boundingBox) {
        // Four sample points at the centers of a 2x2 grid over the box's footprint, all at its
        // bottom y. For x from 0 to 10 they lie at 2.5 and 7.5.
        Vector3 voxelSize = new Vector3();
        boundingBox.getSize(voxelSize);
        voxelSize.multiply(0.5f);
        //Grade de 2x2 voxels:
        int voxelRows = 2;
        ArrayList<Vector3> voxels = new ArrayList<>();
        for (int i = 0; i < voxelRows; i++) {
            for (int j = 0; j < voxelRows; j++) {
                float x = boundingBox.min.x + voxelSize.x * (i + 0.5f);
                float z = boundingBox.min.z + voxelSize.z * (j + 0.5f);
                Vector3 voxel = new Vector3(x, boundingBox.min.y, z);
                voxels.add(voxel);
            }
        }
        return voxels;
    }

    /**
     * Cria o "agente" do inimigo, ou seja, o gerenciador de direções e rotações.
     *
     * @param element o elemento a partir do qual o agente será criado.
     */
    private void createEnemyAgent(Element element) {
        Agent agent = new Agent();
        //Agrupar os agentes das armas:
        for (String gunName : (ArrayList<String>) element.attributes.get("gunNames")) {
            Object3D gunObject = element.object.getChildByName(gunName);
            Object3D gunBarrel = gunObject.getChildAt(0);
            Object3D gunFront = gunBarrel.getChildByName("Front");
            float bulletSize = (float) gunFront.getTag();
            gunFront.setTag(null);
            Vector3 initialDirection = (Vector3) gunObject.getTag();
            //Configurar o agente principal da arma:
            Agent gunAgent = new Agent(gunObject);
            gunAgent.setTag("bulletSize", bulletSize);
            gunAgent.setInitialDirection(initialDirection);
            // Guns yaw from -90 to 90 about up. Barrels pitch from -60 to 0 about left or right,
            // chosen by the sign of the gun's z direction.
            gunAgent.setRotationAxis(Vector3.up, -90, 90);
            //Configurar o sub-agente do cano da arma:
            Agent gunBarrelAgent = gunAgent.getChildAt(0);
            Vector3 gunBarrelAgentRotationAxis = Mathf.sign(initialDirection.z) == -1 ? Vector3.left : Vector3.right;
            gunBarrelAgent.setRotationAxis(gunBarrelAgentRotationAxis, -60, 0);
            gunBarrelAgent.setInitialDirection(initialDirection);
            //Adicionar o agente da arma ao agente principal do inimigo:
            agent.addChild(gunAgent);
        }
        element.attributes.put("agent", agent);
    }

    /**
     * Carrega o modelo e realiza alguns ajustes.
     */
    @Override
    public void init() {
        enemyObject = OBJLoader.load(challenge.vehicleControl.activity, "models/challenge/enemies/enemy-1/enemy-1.obj");
        Geometry enemyHullGeometry = enemyObject.find("MAIN", Object3D.FindMode.CONTAINS).getGeometry();
        Geometry hullGeometry = enemyObject.find("HULL", Object3D.FindMode.CONTAINS).getGeometry();
        Box3 modelBoundingBox = new Box3();
        ArrayAssoc<Object3D> gunObjects = new ArrayAssoc<>();
        // A quarter of the hull's height (its y size). Every geometry is lowered by it so part of
        // the hull sits under the water. A hull 8 high drops by 2.
        float shiftZ = hullGeometry.computeBoundingBox().getSize().y * 0.25f;
        enemyObject.forEach(object -> {
            Geometry geometry = object.getGeometry();
            if (geometry != null) {
                //Baixar a geometria para que parte do casco fique abaixo da água:
                geometry.translateY(-shiftZ);
            }
            String name = object.getName();
            //Identificar as armas:
            for (char i = 'A'; i <= 'F'; i++) {
                int tokenBegin = name.indexOf("GUN_" + i);
                if (tokenBegin > -1) {
                    //Definir o centro do objeto no mundo para se tornar o centro da rotação:
                    geometry.center(object.position);
                    int tokenEnd = tokenBegin + 6;
                    String id = name.substring(tokenBegin + 4, tokenEnd);
                    gunObjects.put(id, object);
                }
            }
            // Measured after the downward shift, so radius, HP, range and voxels all use the
            // lowered model.
            modelBoundingBox.expand(object);
            return true;
        });
        float boundingRadius = modelBoundingBox.getRadius();
        //Registrar alguns dados para aplicarmos diretamente nos inimigos quando forem criados:
        baseHP = calculateHP(boundingRadius);
        // A bounding radius of 480 gives a range of 3840 and 10 HP.
        rangeRadius = boundingRadius * 8f;
        gunNames = setupGuns(gunObjects);
        voxels = createVoxels(modelBoundingBox);
        // Summed over the same two geometries that become the trimesh shapes in create.
        mass = ColliderShape.computeMass(enemyHullGeometry) + ColliderShape.computeMass(hullGeometry);
        //Inicializa o efeito de explosão:
        challenge.vehicleControl.particleSystems.createExplosionParticleEmitters();
        //Inicializa o som de disparo das armas:
        challenge.vehicleControl.activity.soundHandler.addSound("gun_shoot_2", "sounds/gun_shoot_2.ogg", false);
    }

    /**
     * Cria o elemento.
     *
     * @param element o elemento.
     */
    @Override
    public void create(Element element) {
        StageManager stageManager = challenge.vehicleControl.getStageManager();
        WaterMesh waterMesh = stageManager.getWaterMesh();
        //Configurar o objeto:
        element.object = enemyObject.clone();
        // Rotates the existing startQuaternion by a random yaw snapped to 45°, giving one of eight
        // headings. 360 snaps to the same heading as 0.
        element.startQuaternion.rotateY(Mathf.toRadians(Mathf.roundTo(Mathf.randomFloat(0, 360f), 45f))); //Rotacionar de acordo uma rotação pré-definida (a cada 45°).
        element.object.position.copy(element.startPosition);
        element.object.quaternion.copy(element.startQuaternion);
        waterMesh.addIslandObject(element.object.find("HULL", Object3D.FindMode.CONTAINS));
        //Configurar os atributos:
        element.attributes.put("voxels", voxels);
        element.attributes.put("gunNames", gunNames);
        element.attributes.put("rangeRadius", rangeRadius);
        element.attributes.put("hp", baseHP);
        //Configurar o agente para controlar as rotações:
        createEnemyAgent(element);
        //Configurar a colisão:
        stageManager.getContainer().addChild(element.object);
        // The body uses the template's geometries, which are shared by all clones, and is tagged
        // with the element.
        Geometry enemyHullGeometry = enemyObject.find("MAIN", Object3D.FindMode.CONTAINS).getGeometry();
        Geometry hullGeometry = enemyObject.find("HULL", Object3D.FindMode.CONTAINS).getGeometry();
        element.body = new Body();
        element.body.setTag(element);
        element.body.setMass(mass);
        element.body.setType(Body.Type.KINEMATIC);
        element.body.addShape(new TrimeshShape(enemyHullGeometry));
        element.body.addShape(new TrimeshShape(hullGeometry));
        element.body.position.copy(element.object.position);
        element.body.quaternion.copy(element.object.quaternion);
        challenge.vehicleControl.physicsManager.world.addBody(element.body);
    }

    /**
     * Anima o elemento.
     *
     * @param timeDelta o tempo entre os frames.
     * @param element   o elemento.
     */
    @Override
    public void animateElement(float timeDelta, Element element) {
        StageManager stageManager = challenge.vehicleControl.getStageManager();
        WaterMesh waterMesh = stageManager.getWaterMesh();
        Vector3 averageWaterNormal = challenge.tmpVector2.setZero();
        ArrayList<Vector3> voxels = (ArrayList<Vector3>) element.attributes.get("voxels");
        float averageWaterLevel = 0;
        //Achar a inclinação da água:
        for (Vector3 voxel : voxels) {
            voxel.transform(element.object.position, element.object.quaternion, challenge.tmpVector1);
            float waterLevel = waterMesh.getWaterLevel(challenge.tmpVector1.x, challenge.tmpVector1.z);
            averageWaterLevel += waterLevel;
            waterMesh.getWaterNormal(challenge.tmpVector1.x, challenge.tmpVector1.z, challenge.tmpVector1);
            averageWaterNormal.add(challenge.tmpVector1);
        }
        averageWaterLevel = averageWaterLevel / voxels.size();
        averageWaterNormal.divide(voxels.size());
        //Atualizar o objeto de acordo com a água:
        element.object.position.y = averageWaterLevel;
        // Tilts from up toward the averaged normal, combined with the start heading. The slerp
        // factor 4 * timeDelta is about 0.064 at 0.016 per frame.
        challenge.tmpQuaternion.setFromUnitVectors(Vector3.up, averageWaterNormal).premultiply(element.startQuaternion);
        element.object.quaternion.slerp(challenge.tmpQuaternion, 4 * timeDelta);
        element.object.updateMatrix();
        //Atualizar o corpo:
        element.body.position.copy(element.object.position);
        element.body.quaternion.copy(element.object.quaternion);
        //Atualizar o agente da arma para controlar o disparo da arma:
        Agent agent = (Agent) element.attributes.get("agent");
        agent.position.copy(element.object.position);
        agent.quaternion.copy(element.object.quaternion);
        agent.updateWorldTransform();
        //Atualizar a mira e o disparo das armas:
        updateGuns(timeDelta, element);
    }

    /**
     * Atualiza o estado do disparo das armas.
     *
     * @param timeDelta o tempo entre os frames.
     * @param element   o elemento.
     */
    private void updateGuns(float timeDelta, Element element) {
        Body vehicleBody = challenge.vehicleControl.getVehicleBody();
        float vehicleBv = challenge.vehicleControl.getVehicleBody().aabb.getRadius();
        float enemyBv = element.attributes.getFloat("rangeRadius");
        // In challenge debug mode the guns target the camera instead of the vehicle body.
        Vector3 vehicleWorldPosition = DebugMode.isEnabled(DebugMode.CHALLENGE) ? challenge.vehicleControl.cameraWorldPosition : vehicleBody.position;
        // Out of range, guns neither turn nor fire, and their aim timers keep their last value.
        if (!Sphere.intersects(vehicleBv, enemyBv, vehicleWorldPosition, element.object.position)) return;
        Agent agent = (Agent) element.attributes.get("agent");
        for (String gunName : (ArrayList<String>) element.attributes.get("gunNames")) {
            Agent gunAgent = agent.getChildByName(gunName);
            gunAgent.setMaxTurnRate(6);
            gunAgent.rotateTo(vehicleWorldPosition, timeDelta);
            gunAgent.updateWorldTransform();
            Agent gunAgentBarrel = gunAgent.getChildAt(0);
            gunAgentBarrel.setMaxTurnRate(4);
            gunAgentBarrel.rotateTo(vehicleWorldPosition, timeDelta);
            // Recomputed after the barrel turns so the barrel's world position and direction are
            // current.
            gunAgent.updateWorldTransform();
            Vector3 barrelWorldDirection = gunAgentBarrel.getWorldDirection(challenge.tmpVector2);
            //Calcular o tempo ativo da mira:
            float aimTime = element.attributes.getFloat(gunName, 0);
            //Disparar se o cano aponta para o veículo e a arma ainda não disparou ou já passaram 2 segundos:
            if ((aimTime == 0 || aimTime >= 2) && !Float.isNaN(Ray.intersectSphere(gunAgentBarrel.getWorldPosition(), barrelWorldDirection, vehicleWorldPosition, vehicleBv))) {
                Agent gunAgentFront = gunAgentBarrel.getChildByName("Front");
                // The bullet goes from the front point straight at the vehicle, not along the
                // barrel. This overwrites the barrel direction in tmpVector2.
                barrelWorldDirection.subVectors(vehicleWorldPosition, gunAgentFront.getWorldPosition()).normalize();
                float bulletSize = (float) gunAgent.getTag("bulletSize");
                challenge.spawnBullet(element, enemyBv, gunAgentFront.getWorldPosition(), barrelWorldDirection, bulletSize);
                aimTime = 0;
            }
            aimTime += timeDelta;
            //Atualizar o tempo da mira:
            element.attributes.put(gunName, aimTime);
        }
    }

    /**
     * Quando o inimigo é atingido.
     *
     * @param element   o elemento.
     * @param gunPiece  a peça de arma que atirou.
     */
    @Override
    public void onTargetHit(Element element, GunPiece gunPiece) {
        // At 0 or below, the enemy explodes and is removed without storing the new hp.
        int hp = element.attributes.getInt("hp") - gunPiece.getDamage();
        if (hp <= 0) {
            challenge.vehicleControl.particleSystems.triggerExplosionParticleEmitters(element.object.position, ParticleSystems.Size.LARGE);
            challenge.removeElement(element);
        } else {
            element.attributes.put("hp", hp);
        }
    }

    /**
     * Quando o desafio é destruído, remover os sons desse inimigo.
     */
    @Override
    public void onDestroy() {
        challenge.vehicleControl.activity.soundHandler.removeSound("gun_shoot_2");
    }
}
