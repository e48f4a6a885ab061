/*
 * Supplies namespaces by reading the service panel's namespaces field again on each call, so the
 * provider reflects later changes.
 */
package org.semanticweb.kaon2.gui;

import org.semanticweb.kaon2.api.Namespaces;

class ServiceNamespacesProvider extends NamespacesProvider {
    final ServicePanel owner;

    ServiceNamespacesProvider( ServicePanel owner ) { this.owner = owner; }

    @Override
    protected Namespaces getNamespaces() {
        return owner.namespaces;
    }
}
