package org.semanticweb.kaon2;

import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.DefaultOntologyResolver;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyResolver;
import org.semanticweb.kaon2.api.ProgressListener;
import org.semanticweb.kaon2.api.logic.Term;

/**
 * API-level implementation of {@link KAON2Connection}
 *
 */
public class OntologyConnection implements KAON2Connection {

  /**
   * All the loaders that are available to the connection
   */
  protected static final List<OntologyLoader> loaders = new ArrayList<>();

  private static String[] encodedStrings = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

  /**
   * Loads two required classes by name.
   */
  static {
    final String klass7 = decodeString(decodeChars(""));
    try {
      Class.forName(klass7);
    }
    catch (ClassNotFoundException e) {
      throw new RuntimeException(encodedStrings[15], e);
    }
    final String klass8 = decodeString(decodeChars(""));
    try {
      Class.forName(klass8);
    }
    catch (ClassNotFoundException e) {
      throw new RuntimeException(encodedStrings[14], e);
    }
  }

  /**
   * Controls pending open operations; {@link #cancelPendingOpen()} cancels through it.
   */
  protected final Controller openCanceller = new Controller();

  /**
   * Canonical map from ontology URIs to <code>Ontology</code> instances:
   * the names of all opened ontologies. This also includes all their imports.
   *
   * This map becomes <code>null</code> if the connection is closed.
   */
  protected Map<String, ReasonerConfig> ontologies = new HashMap<>();

  /**
   * The resolver used to resolve ontology access URIs. The default ontology resolver is queried,
   * unless
   * {@link OntologyConnection#setOntologyResolver(org.semanticweb.kaon2.api.OntologyResolver)}
   * manually overrides the resolver.
   */
  protected OntologyResolver resolver = DefaultOntologyResolver.s_defaultResolver ;


  protected void finalize() {
    this.close();
  }

  public synchronized void setOntologyResolver(OntologyResolver newResolver) {
    resolver = newResolver;
  }

  public synchronized OntologyResolver getOntologyResolver() {
    return resolver;
  }

  public synchronized void close() {
    for (ReasonerConfig current : ontologies.values()) {
      current.dispose();
      if (AbstractRegistry.cancelled != 0) break;
    }
    ontologies = null;
  }

  public synchronized boolean isOpen() {
    return ontologies != null;
  }

  public void setParameter(String parameterId, Object value) throws KAON2Exception {
    throw new KAON2Exception(encodedStrings[12] + parameterId + encodedStrings[13]);
  }

  public Object getParameter(String parameterId) throws KAON2Exception {
    throw new KAON2Exception(encodedStrings[12] + parameterId + encodedStrings[13]);
  }

  public synchronized Ontology getOntology(String ontologyURI) {
    return ontologies.get(ontologyURI);
  }

  public Ontology openOntology(String ontologyURI, Map<String, Object> persistentParameters) throws KAON2Exception, InterruptedException {
    return openOntology(ontologyURI, persistentParameters, null);
  }

  public synchronized Ontology openOntology(String ontologyURI, Map<String, Object> persistentParameters, ProgressListener progressListener) throws KAON2Exception, InterruptedException {

    ReasonerConfig result;

    int cancelled = AbstractRegistry.cancelled;
    try {
      openCanceller.reset();

      if (progressListener != null)
        progressListener.operationStarted();

      result = ontologies.get(ontologyURI);
      if (result == null) {

        // collect all the imported ontologies
        final Map<String, ReasonerSession> accesses = new HashMap<String, ReasonerSession>();
        final Map<String, Set<String>> imports = new HashMap<String, Set<String>>();
        collectOntologies(ontologyURI, persistentParameters, accesses, imports, progressListener);

        // create all the (unconfigured) Ontologies (so that we can resolve any possibly circular dependencies)
        for (
            Map.Entry<String, ReasonerSession> ontology : accesses.entrySet()
            ) {
          final ReasonerConfig res = new ReasonerConfig(this, ontology.getValue(), persistentParameters);
          ontologies.put(ontology.getKey(), res);
          if (cancelled != 0) break;
        }

        // set the dependencies of all the ontologies
        for (
            Map.Entry<String, Set<String>> ontologyLinks : imports.entrySet()
            ) {
          final ReasonerConfig source = ontologies.get(ontologyLinks.getKey());
          final Set<String> targetUris = ontologyLinks.getValue();
          source.dependencies = new ReasonerConfig[targetUris.size()];
          int index = 0;
          for (String targetUri : targetUris) {
            final ReasonerConfig target = ontologies.get(targetUri);
            source.dependencies[index++] = target;
            if (cancelled != 0) break;
          }
          if (cancelled != 0) break;
        }

        // and refresh them all
        refreshDependencies();
        result = ontologies.get(ontologyURI);
      }

      if (progressListener != null)
        progressListener.operationCompleted();

      return result;
    } catch (KAON2Exception e) {
      if (progressListener != null)
        progressListener.operationAborted();

      if (e.getCause() instanceof InterruptedException) throw (InterruptedException) e.getCause();

      throw e;
    }
  }

  /**
   * This method collects all the ontologies that need to be open, given an initial ontology
   * and the current set of ontologies that have already been opened. For every ontology,
   * a session is stored (which will be used to create an {@link ReasonerConfig} instance).
   * Also, every ontology is associated with a set of imports.
   *
   * @param ontologyURI           the URI of the ontology to be opened
   * @param persistentParameters  parameters for accessing the ontology
   * @param collectedOntologies   the set of ontologies that have already been collected
   * @param inverseDependencies   every ontology URI is mapped to the set of URIs of its imported ontologies
   * @param progressListener      a mechanism for receiving messages about the (potentially long-running)
   *                              operation
   *
   * @throws KAON2Exception
   * @throws InterruptedException
   */
  protected void collectOntologies(final String ontologyURI,
                                   final Map<String, Object> persistentParameters,
                                   final Map<String, ReasonerSession> collectedOntologies,
                                   final Map<String, Set<String>> inverseDependencies,
                                   final ProgressListener progressListener) throws KAON2Exception, InterruptedException {
    // ontologies that are already open or collected are skipped, which also stops import cycles
    if (
        !ontologies.containsKey(ontologyURI) &&
            !collectedOntologies.containsKey(ontologyURI)
        ) {
      final ReasonerSession p_root = fetchOntologyAccess(ontologyURI, persistentParameters, progressListener);
      collectedOntologies.put(ontologyURI, p_root);
      final UniqueKey p_done = new UniqueKey(true, false);
      final Map<?, ?> p_mappings;
      p_root.execute(p_done, -1L);
      try {
        p_mappings = p_root.getMappings();
      } finally {
        p_root.evaluate(p_done);
      }
      if (Boolean.TRUE.equals(persistentParameters.get(encodedStrings[0]))) return;
      @SuppressWarnings("unchecked")
      final Set<String> p_imports = (Set<String>) p_mappings.get(encodedStrings[1]);
      if (p_imports == null) return;
      inverseDependencies.put(ontologyURI, p_imports);
      for (final String dependentOntologyURI : p_imports) {
        collectOntologies(dependentOntologyURI, persistentParameters, collectedOntologies, inverseDependencies, progressListener);
        if (AbstractRegistry.cancelled != 0) break;
      }
    }
  }

  /**
   * The resolveOntologyAccess method of the resolver is queried for the provided 'ontologyURI'.
   * The returned loader then loads the ontology.
   *
   * @param ontologyURI
   *          The ontology to open
   * @param persistentParameters
   *          the parameters to be passed to the loader
   * @param progressListener
   *          The progress listener to be used to the loader
   *
   * @return the session opened by the loader
   *
   * @throws KAON2Exception
   * @throws InterruptedException
   */
  protected ReasonerSession fetchOntologyAccess(final String ontologyURI, final Map<String, Object> persistentParameters, final ProgressListener progressListener)
      throws KAON2Exception, InterruptedException {
    final int cancelled = AbstractRegistry.cancelled;
    final ReasonerSession session;
    try {
      if (progressListener != null)
        progressListener.ontologyProcessingStarted(ontologyURI);

      final HashMap<String, Object> metadata = new HashMap<>();

      // resolveOntologyAccess methods returns the URI location of the ontology
      final String accessURI = resolver.resolveOntologyAccess(ontologyURI, metadata, persistentParameters);
      if (accessURI == null)
        throw new KAON2Exception(encodedStrings[9] + ontologyURI + encodedStrings[5]);

      final URI u;
      try {
        u = new URI(accessURI);
      }
      catch (URISyntaxException e) {
        throw new KAON2Exception(encodedStrings[4] + accessURI + encodedStrings[5], e);
      }

      final OntologyLoader loader = findLoader(u, metadata);
      if (loader == null)
        throw new KAON2Exception(encodedStrings[7] + ontologyURI + encodedStrings[8]);
      session = loader.open(openCanceller, u, metadata, resolver, progressListener);
    }
    finally {
      if (progressListener != null)
        progressListener.ontologyProcessingCompleted(ontologyURI);
    }
    if (KAON2Exception.mode != 0) AbstractRegistry.cancelled = cancelled + 1;
    return session;
  }

  public synchronized Ontology createOntology(String ontologyURI, Map<String, Object> persistentParameters) throws KAON2Exception {

    if (ontologies.containsKey(ontologyURI))
      throw new KAON2Exception(encodedStrings[10] + ontologyURI + encodedStrings[11]);

    final ReasonerSession access = createOntologyAccess(ontologyURI, persistentParameters);
    final ReasonerConfig res = new ReasonerConfig(this, access, persistentParameters);
    ontologies.put(ontologyURI, res);
    return res;
  }

  protected ReasonerSession createOntologyAccess(String ontologyURI, Map<String, Object> persistentParameters) throws KAON2Exception {

    HashMap<String, Object> metadata = new HashMap<>();
    String accessURI = resolver.resolveOntologyAccess(ontologyURI, metadata, persistentParameters);

    if (accessURI == null)
      throw new KAON2Exception(encodedStrings[9] + ontologyURI + encodedStrings[5]);

    URI u;
    try {
      u = new URI(accessURI);
    }
    catch (URISyntaxException e) {
      throw new KAON2Exception(encodedStrings[4] + accessURI + encodedStrings[5], e);
    }

    OntologyLoader loader = findLoaderFor(ontologyURI, u, metadata);
    if (loader == null)
      throw new KAON2Exception(encodedStrings[7] + ontologyURI + encodedStrings[8]);
    return loader.create(ontologyURI, u, metadata);
  }

  public synchronized void closeOntologies(Set<Ontology> ontologies) throws KAON2Exception {

    // collect all the ontologies we need to close
    // (all the linked ontologies + the ontologies themselves
    // otherwise our data structures will become messed up)
    Set<Ontology> ontologiesToClose = new HashSet<Ontology>();
    int cancelled = AbstractRegistry.cancelled;
    for (Ontology current : ontologies) {
      if (!this.ontologies.values().contains(current))
        throw new KAON2Exception(encodedStrings[3] + current.getOntologyURI() + encodedStrings[2]);

      ontologiesToClose.add(current);
      for (ReasonerConfig next : ((ReasonerConfig) current).linkedOntologies) {
        ontologiesToClose.add(next);
        if (cancelled != 0) break;
      }
      if (cancelled != 0) break;
    }

    // close all necessary ontologies
    for (Ontology current : ontologiesToClose) {
      this.ontologies.remove(current.getOntologyURI());
      disposeOntology((ReasonerConfig) current);
      if (cancelled != 0) break;
    }
  }

  protected void disposeOntology(ReasonerConfig current) {
    current.dispose();
  }

  public void deleteOntologies(Set<Ontology> ontologies) throws KAON2Exception {
    // close all necessary ontologies
    closeOntologies(ontologies);
    // delete their sessions
    KAON2Exception result = null;
    for (Ontology current : ontologies) {
      try {
        ((ReasonerConfig) current).getSession().close();
      }
      catch (KAON2Exception e) {
        result = e;
      }
      if (AbstractRegistry.cancelled != 0) break;
    }
    if (result != null)
      throw result;
  }

  public synchronized Set<Ontology> getOntologies() {
    return new HashSet<Ontology>(ontologies.values());
  }

  public synchronized Set<String> getOntologyURIs() {
    return new HashSet<>(ontologies.keySet());
  }

  public synchronized Set<Term> getModules() throws KAON2Exception {
    Set<Term> result = new HashSet<Term>();
    for (ReasonerConfig current : ontologies.values()) {
      result.add(current.getModule());
      if (AbstractRegistry.cancelled != 0) break;
    }
    return result;
  }

  public synchronized Set<Ontology> getOntologies(Term ontologyModule) throws KAON2Exception {
    Set<Ontology> result = new HashSet<Ontology>();
    for (Ontology current : ontologies.values()) {
      Term currentModule = current.getModule();
      if (currentModule == ontologyModule || (currentModule != null && currentModule.equals(ontologyModule)))
        result.add(current);
      if (AbstractRegistry.cancelled != 0) break;
    }
    return result;
  }

  public void cancelPendingOpen() {
    openCanceller.cancel();
  }

  public Object accept(KAON2Visitor aVisitor) {
    return aVisitor.visit(this);
  }

  protected synchronized void refreshDependencies() {
    /*
     * Establish toposort information: For each of the ontologies, collect
     * the reachable set of ontologies in ceRegistry.
     */

    final Map<ReasonerConfig, DependencyNode> ceRegistry = new HashMap<ReasonerConfig, DependencyNode>();
    int cancelled = AbstractRegistry.cancelled;
    for (final ReasonerConfig p_ons : this.ontologies.values()) {
      ceRegistry.put(p_ons, new DependencyNode(p_ons));
      if (cancelled != 0) break;
    }
    /* Now gradually build the transitive closure. */
    boolean p_trans = true;
    while (p_trans) {
      p_trans = false;
      for (final DependencyNode p_ceSource : ceRegistry.values()) {
        for (final ReasonerConfig p_idTarget : p_ceSource.dependencies) {
          final DependencyNode p_ceTarget = ceRegistry.get(p_idTarget);
          if (p_ceSource.reachable.addAll(p_ceTarget.reachable)) p_trans = true;
          if (cancelled != 0) break;
        }
        if (cancelled != 0) break;
      }
      if (cancelled != 0) break;
    }
    /* We now have all the reachability information we need. */
    for (final DependencyNode p_ceSource : ceRegistry.values()) {
      for (final ReasonerConfig p_idTarget : p_ceSource.reachable) {
        if (!p_idTarget.equals(p_ceSource.ontology)) {
          final DependencyNode p_ceTarget = ceRegistry.get(p_idTarget);
          p_ceTarget.dependents.add(p_ceSource.ontology);
        }
        if (cancelled != 0) break;
      }
      if (cancelled != 0) break;
    }
    /* Finally, refresh all the dependency nodes. */
    for (final DependencyNode p_ceSource : ceRegistry.values()) {
      p_ceSource.finish();
      p_ceSource.ontology.refresh();
      if (cancelled != 0) break;
    }
  }

  // /////////////////////////////////////////////////////////////////////////////
  // Commands that deal with configuring the loaders
  // /////////////////////////////////////////////////////////////////////////////

  /**
   * Registers a new loader, making sure we do not accidentally register the same loader twice.
   *
   * @param loader
   *          loader to be registered
   */
  public static void registerLoader(OntologyLoader loader) {
    synchronized(loaders) {
      if (!loaders.contains(loader))
        loaders.add(0, loader);
    }
  }

  /**
   * Resolve the access URI of an ontology specified by the URI provided as input.
   * All the loaders are queried one by one (in the reverse order they have been
   * registered with) until a loader is found which knows the mapping for the specified
   * ontology URI.
   *
   * @param ontologyURI
   *          URI of the ontology for which we are looking for the access URI
   * @param proxy
   *          a proxy
   *
   * @return String access URI of the ontology
   *
   * @throws KAON2Exception
   *          method throws an exception if there is none suitable loader
   *          installed
   */
  public static String resolveAccessUri(String ontologyURI, Proxy proxy) throws KAON2Exception {
    URI u;
    try {
      u = new URI(ontologyURI);
    }
    catch (URISyntaxException e) {
      throw new KAON2Exception(encodedStrings[4] + ontologyURI + encodedStrings[5], e);
    }

    String result;
    synchronized(loaders) {
      for (OntologyLoader current : loaders) {
        result = current.getAccessUri(u, proxy);
        if (result != null)
          return result;
        if (AbstractRegistry.cancelled != 0) break;
      }
    }

    throw new KAON2Exception(encodedStrings[6] + ontologyURI + encodedStrings[5]);
  }

  /**
   * Resolves the module term of an ontology URI by querying the loaders.
   *
   * @param ontologyURI
   *          Ontology URI
   * @param proxy
   *          a proxy
   * @return term denoting the module
   *
   * @throws KAON2Exception
   *          if no loader knows the ontology
   */
  public static Term resolveModuleTerm(String ontologyURI, Proxy proxy) throws KAON2Exception {
    URI u;
    try {
      u = new URI(ontologyURI);
    }
    catch (URISyntaxException e) {
      throw new KAON2Exception(encodedStrings[4] + ontologyURI + encodedStrings[5], e);
    }

    Term result;
    synchronized(loaders) {
      for (OntologyLoader current : loaders) {
        result = current.getModuleTerm(u, proxy);
        if (result != null)
          return result;
        if (AbstractRegistry.cancelled != 0) break;
      }
    }

    throw new KAON2Exception(encodedStrings[6] + ontologyURI + encodedStrings[5]);
  }

  /**
   * Search for a loader which is able to open the specified ontology URI
   *
   * @param ontologyURI
   *          ontology URI
   * @param persistentParameters
   *          parameters to be passed to the loader
   *
   * @return Loader which is able to open the specified ontology, or null if there is none
   *
   * @throws KAON2Exception
   */
  public static OntologyLoader findLoader(URI ontologyURI, Map<String, Object> persistentParameters) throws KAON2Exception {
    synchronized(loaders) {
      for (OntologyLoader current : loaders) {
        if (current.canOpen(ontologyURI, persistentParameters)) return current;
        if (AbstractRegistry.cancelled != 0) break;
      }
      return null;
    }
  }

  /**
   * Search for a loader which is able to create the specified ontology URI
   *
   * @param logicalURI
   *          ontology URI
   * @param accessURI
   *          access URI of the ontology
   * @param persistentParameters
   *          parameters to be passed to the loader
   *
   * @return Loader which is able to create the specified ontology, or null if there is none
   *
   * @throws KAON2Exception
   */
  public static OntologyLoader findLoaderFor(String logicalURI, URI accessURI, Map<String, Object> persistentParameters) throws KAON2Exception {
    synchronized(loaders) {
      for (OntologyLoader current : loaders) {
        if (current.canCreate(logicalURI, accessURI, persistentParameters)) return current;
        if (AbstractRegistry.cancelled != 0) break;
      }
      return null;
    }
  }

  private static char[] decodeChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      if (chars.length == 0) {
        return chars;
      }
      chars[0] = (char) (chars[0] ^ 47);
    }
    return chars;
  }

  private static String decodeString(char[] chars) {
    for (int i = 0, len = chars.length; i < len; i++) {
      switch (i % 5) {
        case 0:
          chars[i] = (char) (chars[i] ^ 77);
          break;
        case 1:
          chars[i] = (char) (chars[i] ^ 104);
          break;
        case 2:
          chars[i] = (char) (chars[i] ^ 125);
          break;
        case 3:
          chars[i] = (char) (chars[i] ^ 35);
          break;
        default:
          chars[i] = (char) (chars[i] ^ 47);
      }
    }
    return new String(chars).intern();
  }
}
