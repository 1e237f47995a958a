package com.norderia.sns.platforms.mixi;

/**
 * POJO for the MiXi Person JSON reponse.
 *
 */
public class MixiPerson {
	/**
	 * The user's mixi uid.
	 */
    public String uid;
    /**
     * The user's display name.
     */
    public String displayName;
    /**
     * The user's thumbnail URl.
     */
    public String thumbnailUrl;
    /**
     * toString method returns the user's display name.
     */
    public String toString() {
        // Returns null when displayName has not been set.
        return displayName;
    }
}
