package org.semanticweb.kaon2;

import java.io.IOException;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Term;

/**
 * Mutable handle on an ontology module instance
 *
 */
public class OntologyModuleState implements MetadataCursor {

  /**
   * Copy of the bound terms, taken when the guard evaluates to true.
   */
  protected final Object[] boundValues;

  /**
   * The flag array passed to the constructor.
   */
  protected final boolean[] boundMask;

  /**
   * An array of terms that are bound to this instance of ontology module.
   */
  protected final Term[] boundTerms;

  protected final GuardGoalFactory metadata;

  protected boolean dirty;

  protected int revision;

  @Override
  public GoalFactory getMetadata() {
    return metadata;
  }

  public OntologyModuleState(GuardGoalFactory metadata, boolean[] bindings) {
    this.metadata = metadata;
    this.boundMask = bindings;
    this.boundTerms = new Term[metadata.arity()];
    this.boundValues = new Object[metadata.arity()];
    this.dirty = true;
  }

  @Override
  public boolean[] getFlags() {
    return boundMask;
  }

  @Override
  public int[][] getIndexes() {
    return null;
  }

  /**
   * @return array of the bound {@link Term}s
   */
  @Override
  public Object[] getDefaults() {
    return boundTerms;
  }

  /**
   * @return an integer, the arity
   */
  @Override
  public int getArity() {
    return metadata.arity();
  }

  /**
   * Resets the revision; if the first bound term names a guard that evaluates to true
   * on the bound terms, the terms are copied into the bound values and the state is no longer dirty.
   */
  public void evaluateGuard() {
    this.revision = 0;
    this.dirty = true;

    if (boundTerms[0] instanceof Constant) {
      Object rawName = ((Constant) boundTerms[0]).getValue();
      if (rawName instanceof String) {
        String relation = (String) rawName;
        try {
          Term result = this.metadata.context.builtins.lookup(relation).evaluate(this.metadata.context.environment, boundTerms);
          if (result instanceof Constant && Boolean.TRUE.equals(((Constant) result).getValue())) {
            System.arraycopy(boundTerms, 0, boundValues, 0, boundTerms.length);
            this.dirty = false;
          }
        }
        catch (IOException | KAON2Exception ignored) {
        }
      }
    }
  }

  @Override
  public void markDirty() {
    this.dirty = true;
  }

  public Object[] getBoundValues() {
    return boundValues;
  }

  public boolean isDirty() {
    return dirty;
  }

  public void incrementRevision() {
    this.revision++;
    this.dirty = true;
  }

  public int getRevision() {
    return this.revision;
  }
}
