package me.solrora.peyajauth.api;

import org.bukkit.entity.Player;

/**
 * Contract that other plugins reach through SolroraAuthProvider.get() once an implementation has
 * been registered there. Every method acts on a Bukkit Player, and register is the only method
 * that also takes a password.
 */
public interface SolroraAuthAPI {
    
    /**
     * Retourne si le joueur est authentifié.
     * @param player Le joueur
     * @return true si authentifié
     */
    boolean isAuthenticated(Player player);
    
    /**
     * Retourne si le joueur est identifié comme un compte premium.
     * @param player Le joueur
     * @return true si premium
     */
    boolean isPremium(Player player);
    
    /**
     * Authentifie un joueur.
     * @param player Le joueur
     */
    void login(Player player);
    
    /**
     * Déconnecte un joueur.
     * @param player Le joueur
     */
    void logout(Player player);
    
    /**
     * Enregistre un nouveau compte.
     * @param player Le joueur
     * @param password Le mot de passe
     */
    void register(Player player, String password);
    
    /**
     * Force l'authentification d'un joueur sans vérification.
     * @param player Le joueur
     */
    void forceLogin(Player player);
    
    /**
     * Supprime le compte d'un joueur.
     * @param player Le joueur
     */
    void unregister(Player player);
    
    /**
     * Indique si un joueur est un joueur Bedrock.
     * @param player Le joueur
     * @return true si c'est un joueur Bedrock
     */
    boolean isBedrockPlayer(Player player);
    
}
