/*
 * Holds one SolroraAuthAPI instance in a static field: register sets or replaces it, unregister
 * clears it, and get returns it or throws IllegalStateException while it is unset.
 */
package me.solrora.peyajauth.api;

public class SolroraAuthProvider {
    
    private static SolroraAuthAPI api;
    
    /**
     * Retourne l'API solroraAuth publique.
     * @return L'API
     */
    public static SolroraAuthAPI get() {
        if (api == null) {
            throw new IllegalStateException("solroraAuth API is not initialized yet!");
        }
        return api;
    }
    
    public static void register(SolroraAuthAPI apiInstance) {
        api = apiInstance;
    }
    
    public static void unregister() {
        api = null;
    }
    
}
