/*
 * Supplies namespaces by reading the GUI's m_namespaces field on each call, so later changes to
 * that field are seen.
 */
package org.semanticweb.kaon2.gui;

import org.semanticweb.kaon2.api.Namespaces;

class GuiNamespacesProvider extends NamespacesProvider {
    final GUI owner;
    GuiNamespacesProvider( GUI owner ) { this.owner = owner; }
    @Override
    protected Namespaces getNamespaces() {
        return owner.m_namespaces;
    }
}
