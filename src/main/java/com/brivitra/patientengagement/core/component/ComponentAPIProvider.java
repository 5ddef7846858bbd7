package com.brivitra.patientengagement.core.component;

import java.util.HashMap;

/**
 * Defines a class that facilitates passing communications API's between components
 */
public class ComponentAPIProvider {

    /**
     * The instance is created eagerly when the class loads, so every caller of getInstance shares
     * one registry.
     */
    private static final ComponentAPIProvider instance = new ComponentAPIProvider();

    /**
     * The plain HashMap has no synchronization, so registration and lookup are assumed to run on
     * one thread.
     */
    private HashMap<ComponentAPIKey, IComponentAPI> apiMap = new HashMap<>();


    private ComponentAPIProvider() {
    }

    public static ComponentAPIProvider getInstance(){
        return instance;
    }

    /**
     * Registers an IComponentAPI for a given ComponentAPIKey
     * @param key The key the IComponentAPI is associated with
     * @param componentApi The IComponentAPI
     * @throws Exception Throws an exception if an object is already registered for the given key or the object is null
     */
    public void registerComponentAPI(ComponentAPIKey key, IComponentAPI componentApi) throws Exception{
        // The duplicate-key check runs before the null check, so a null object under a taken key
        // reports the duplicate.
        if(apiMap.containsKey(key)){
            throw new Exception("An object is already registered for type: "+ key);
        }else if(componentApi==null){
            throw new Exception("The object is null");
        }
        // Nothing removes an entry, so a key stays bound to its first object for the life of the
        // process.
        apiMap.put(key, componentApi);
    }

    /**
     * Retrieves the IComponentAPI associated with the given key as a specific type
     * @param key The key corresponding to the IComponentAPI
     * @param classType The subclass in which the value should be cast
     * @param <T> The subclass type
     * @return The IComponentAPI cast as the provided classType. Returns null if a value does not exist for the given key or cannot
     * be cast to the provided classType
     */
    public <T extends IComponentAPI> T getComponentAPI(ComponentAPIKey key, Class<T> classType){
        if(this.apiMap.containsKey(key)){
            IComponentAPI componentAPI = this.apiMap.get(key);
            // A wrong classType yields null rather than a ClassCastException, so callers cannot
            // tell it apart from a missing registration.
            if(classType.isInstance(componentAPI)){
                // The unchecked cast is sound because isInstance has just passed.
                return (T)componentAPI;
            }
        }
        return null;
    }
}
