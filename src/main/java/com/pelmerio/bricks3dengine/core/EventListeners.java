package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;

import java.util.ArrayList;

/**
 * classes[i] keys values[i]. Both arrays grow by one for each new listener class.
 */
public class EventListeners {
    private Class[] classes = new Class[0];
    private ArrayList<EventListener>[] values = new ArrayList[0];

    public boolean has(Class<? extends EventListener> className) {
        if (classes.length == 0) return false;
        // Lookup compares classes by identity, so listeners under a subinterface are kept apart
        // from those under its parent.
        return get(className) != null;
    }

    public void add(Class<? extends EventListener> className, EventListener eventListener) {
        ArrayList<EventListener> array = get(className);
        if (array == null) {
            classes = ArrayUtils.addAll(classes, className);
            values = ArrayUtils.addAll(values, array = new ArrayList<>());
        }
        // A listener is stored at most once for each class.
        if (!array.contains(eventListener))
            array.add(eventListener);
    }

    public boolean remove(Class<? extends EventListener> className, EventListener eventListener) {
        ArrayList<EventListener> array = get(className);
        if (array != null)
            array.remove(eventListener);
        return false;
    }

    /**
     * The cast is unchecked, so the caller chooses T.
     */
    public <T> ArrayList<T> get(Class<? extends EventListener> className) {
        for (byte i = 0; i < classes.length; i++) {
            if (classes[i] == className)
                return (ArrayList<T>) values[i];
        }
        return null;
    }

    //------------------------------------------------- EVENT LISTENERS --------------------------------------------------//

    public interface EventListener {
    }

    /**
     * Interface para o monitoramento da destruição de um objeto.
     */

    public interface OnDestroyListener extends EventListener {

        /**
         * Chamado quando um objeto está sendo destruído.
         */

        void onDestroy();
    }

    /**
     * Monitora a renderização de um frame.
     */

    public interface OnPostStepListener extends EventListener {

        /**
         * Chamado após a atualização da matriz mundial do objeto e a atualização de seus componentes.
         */
        void onPostStep(float timeStep);
    }

    /**
     * Interface para monitorar a atualização da matriz mundial de um VisualObject.
     */

    public interface OnUpdateVisualObjectListener extends EventListener {

        /**
         * Chamado antes da atualização da matriz mundial de um VisualObject e seus filhos.
         *
         * @param timeStep Frequência do loop de execução para física.
         */
        void onUpdateVisualObject(float timeStep);
    }

    /**
     * Monitora eventos de contatos de ColliderBody com outros do componente RigidBody.
     */

    public interface OnContactListener extends EventListener {

        /**
         * Chamado sempre que dois corpos rígidos iniciarem um contato.
         */

        default void onBeginContact(ContactDetails contactDetails) {
        }

        /**
         * Chamado sempre que o contato entre corpos rígidos do rigid body tiver fim.
         */

        default void onEndContact(ContactDetails contactDetails) {
        }

        /**
         * Called while a contact is solved, with the step. All three methods are empty by default,
         * so implementers override only what they need.
         */
        default void onSolveContact(ContactDetails contactDetails, ContactConstraint contactConstraint, float step) {
        }
    }
}
