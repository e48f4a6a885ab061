package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.Entity;

/** Class for entity usage */

public class EntityUsage {

     /** Entity */

    public Entity entity;

     /** How many times used */

    public int usage;

     /** Constructor */

    public EntityUsage(Entity e) {
        entity = e;
        usage = 0;
    }
}
