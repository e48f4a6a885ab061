/*
 * Client-side facade that forwards ontology, query, reasoning, metadata and formatting calls to an
 * OntologyServer over RMI, wrapping each RemoteException in a KAON2Exception (rollback alone
 * swallows them). The object is also an exported remote object: the constructor registers it with
 * the server, and the notify methods fan server events out to the local listener list through a
 * shared dispatcher. Its lifetime is counted: commit raises the count and rollback lowers it, and
 * at zero the server reference is released, the object is unexported and all state is dropped.
 * Metadata mappings and predicate tables are cached locally, while getOptions and getFormatting
 * hand back this same object.
 */
package org.semanticweb.kaon2.server.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.Symbol;
import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Cursor;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.ProgressListener;
import org.semanticweb.kaon2.api.formatting.FormattingElementCursor;
import org.semanticweb.kaon2.api.formatting.OntologyFormatting;
import org.semanticweb.kaon2.api.logic.FactFormula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.PredicateSymbol;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.ChangeListener;
import org.semanticweb.kaon2.Utilities;
import org.semanticweb.kaon2.ReasonerConfig;
import org.semanticweb.kaon2.ReasonerSession;
import org.semanticweb.kaon2.DocumentNode;
import org.semanticweb.kaon2.OntologyChangeListener2;
import org.semanticweb.kaon2.PredicateSource;
import org.semanticweb.kaon2.IndexedAccess;
import org.semanticweb.kaon2.QueryContext;
import org.semanticweb.kaon2.EqualityRule;
import org.semanticweb.kaon2.UniqueKey;
import org.semanticweb.kaon2.Controller;

/**
 *	A class that allows communication with a remote ontology from within 
 *	a client.
 */
public class RemoteOntology extends UnicastRemoteObject implements ReasonerSession, org.semanticweb.kaon2.server.rmi.RemoteOntologyApi, EqualityRule, OntologyFormatting {
	/**
	 * Texts built once at class load. Index 0 and 1 are the messages for wrapped remote failures,
	 * index 2 is the progress phase name in queryWithProgress, and index 3 names defaultSymbol.
	 */
	private static String[] strings=new String[]{decode(""),decode(""),decode(""),decode("")};

	/**
	 * Shared empty array that createQuery passes as the bind variables, so no new array is
	 * allocated per query.
	 */
	protected static final Variable[] NO_VARIABLES=new Variable[0];
	/**
	 * One static dispatcher shared by every instance; each listener event from the notify methods
	 * goes through its dispatch call.
	 */
	protected static final Symbol defaultSymbol=new Symbol(strings[3],0,5);
	
	/**
	 * Count of commit calls not yet balanced by rollback; it starts at 0, so the first commit
	 * makes it 1 and a matching rollback brings it back to 0 and tears the object down.
	 */
	protected int refCount;
	
	/**
	 * Set in the constructor and cleared to null once refCount drops back to zero in rollback.
	 */
	protected OntologyServer remote;
	/**
	 * Guarded by this object's monitor; every method that reads or changes it is synchronized.
	 */
	protected List<OntologyChangeListener2> listeners;
	protected BuiltinPredicates predicates;
	/**
	 * Null means stale or never loaded; getMappings fills it, and addMapping, removeMapping and
	 * notifyMetadataChanged reset it.
	 */
	protected Map<String,Set<String>> metadataCache;
	/**
	 * May hold null values, which record that the server had no descriptor for that predicate.
	 */
	protected Map<Predicate,PredicateSource> predicateCache;

	/**
	 * Process-wide flag checked after each dispatch; once true, every instance's notification
	 * loops stop and skip the remaining listeners.
	 */
	public static boolean stopped;

	/**
	 * Decodes an encoded string constant by XOR-ing each character with a repeating key.
	 */
	private static String decode(String encoded){
		// Works on a copy of the characters; the input string itself is left as it is.
		char[] chars=encoded.toCharArray();
		for(int i=0;i<chars.length;i++){
			int key;
			// The key repeats every five positions, so index 7 gives 7 % 5 = 2 and is XOR-ed with
			// 125. Applying the same key twice restores the original character.
			switch(i%5){
				case 0: key=62; break;
				case 1: key=89; break;
				case 2: key=125; break;
				case 3: key=100; break;
				default: key=14; break;
			}
			chars[i]=(char)(chars[i]^key);
		}
		// Interned, so equal results share a single String instance.
		return new String(chars).intern();
	}
	
	/**
	 * Construct a remote ontology facade
	 * @param remote The remote ontology.
	 * @throws RemoteException if the ontology cannot be exported.
	 */
	public RemoteOntology(OntologyServer remote) throws RemoteException {
		// The UnicastRemoteObject constructor exports this object, so the reference handed to
		// register below can be called back by the server.
		super();

		this.remote=remote;
		// Fetched once; the thing, nothing, equality and inequality getters and isPreserving read
		// it later with no network round trip.
		predicates=this.remote.getBuiltinPredicates();
		// Hands the exported object to the server, which is what lets the server call the notify
		// methods.
		this.remote.register(this);

		listeners=new ArrayList<OntologyChangeListener2>();
		predicateCache=new HashMap<Predicate,PredicateSource>();
	}

	/**
	 * Passes the key and the timeout on to the remote ontology.
	 */
	public void execute(UniqueKey key,long timeout) throws KAON2Exception{
		try{
			// Passes this session as well, unlike evaluate, so the server can tell which client
			// the call belongs to.
			remote.execute(this,key,timeout);
		}catch(RemoteException e){
			// Each RMI failure is rethrown as a KAON2Exception with the remote exception as its
			// cause; the methods up to isSatisfiable, plus isLoaded, use message index 0 and most
			// later ones use index 1.
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * Passes the key on to the remote ontology.
	 */
	public void evaluate(UniqueKey key) throws KAON2Exception{
		try{
			remote.evaluate(key);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void commit(){
		// Only the local count changes; no call reaches the server.
		refCount++;
	}

	/**
	 * {@inheritDoc}
	 */
	public void rollback(){
		// When rollback runs before any commit, the count goes to -1 and the teardown below is not
		// run.
		refCount--;
		if(refCount==0){
			// Failures are ignored so that teardown always finishes. Unexporting with force true
			// removes the object even while calls to it are still in progress.
			try{ remote.release(this); }catch(RemoteException ignore){ }
			try{ UnicastRemoteObject.unexportObject(this,true); }catch(RemoteException ignore){ }
			// Dropping these references ends the session; the forwarding methods then have no
			// server reference to use.
			remote=null;
			listeners=null;
			metadataCache=null;
			predicateCache=null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void addListener(OntologyChangeListener2 listener){
		// The contains check keeps duplicates out, so a listener receives each event only once.
		if(!listeners.contains(listener)) listeners.add(listener);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized void removeListener(OntologyChangeListener2 listener){
		// Removes the listener if it is present; an unknown listener is ignored.
		listeners.remove(listener);
	}

	/**
	 * Notify all listeners of changes to ontology axioms.
	 * @param changes The changes.
	 */
	public synchronized void notifyAxiomChanges(List<OntologyChangeEvent> changes,Set<Entity> m,Set<Entity> u) throws RemoteException{
		// The loop walks the list by index while holding the lock. Because addListener and
		// removeListener are also synchronized, the list cannot change during the loop.
		for(int i=0;i<listeners.size();i++){
			// Each listener gets its own event object carrying the same changes and the same two
			// entity sets, passed as received.
			defaultSymbol.dispatch(new AxiomChangeEvent(listeners.get(i),changes,m,u));
			if(RemoteOntology.stopped) break;
		}
	}

	/**
	 * Notify all listeners of changes to ontology metadata.
	 * @param eventType The event type.
	 * @param key The metadata key.
	 * @param value The metadata value.
	 */
	public synchronized void notifyMetadataChanged(OntologyChangeEvent.ChangeType eventType,String key,String value){
		// The cache is dropped before listeners are told, so a listener that calls getMappings
		// during the event gets fresh data from the server.
		metadataCache=null;
		for(int i=0;i<listeners.size();i++){
			defaultSymbol.dispatch(new MetadataChangeEvent(listeners.get(i),eventType,key,value));
			if(RemoteOntology.stopped) break;
		}
	}

	/**
	 * Notify all listeners about the fact that the ontology has been emptied.
	 */
	public synchronized void notifyCleared(){
		// Unlike notifyMetadataChanged, this leaves metadataCache and predicateCache as they are.
		for(int i=0;i<listeners.size();i++){
			defaultSymbol.dispatch(new OntologyClearedEvent(listeners.get(i)));
			if(RemoteOntology.stopped) break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void heartbeat() throws RemoteException{
		// intentionally empty
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isOpen() throws KAON2Exception{
		try{
			return remote.isOpen();
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAutoCommit(boolean autoCommit) throws KAON2Exception{
		try{
			remote.setAutoCommit(autoCommit);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() throws KAON2Exception{
		try{
			return remote.getName();
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription() throws KAON2Exception{
		try{
			return remote.getDescription();
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Term getTerm() throws KAON2Exception{
		try{
			return remote.getTerm();
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTerm(Term term) throws KAON2Exception{
		try{
			remote.setTerm(term);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Map<String,Set<String>> getMappings() throws KAON2Exception{
		// Loaded lazily and wrapped as unmodifiable, so callers cannot change the shared cached
		// map. Repeated calls return the same object until something resets the cache.
		if(metadataCache==null){
			try{
				metadataCache=Collections.unmodifiableMap(remote.getMappings());
			}catch(RemoteException e){
				throw new KAON2Exception(strings[0],e);
			}
		}
		return metadataCache;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addMapping(String key,String value) throws KAON2Exception{
		// The cache is reset before the remote call, so even when the call fails the next
		// getMappings call goes back to the server.
		metadataCache=null;
		try{
			remote.addMapping(key,value);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeMapping(String key,String value) throws KAON2Exception{
		// Resets the cache before the remote call, for the same reason as addMapping.
		metadataCache=null;
		try{
			remote.removeMapping(key,value);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean containsAxiom(Axiom axiom) throws KAON2Exception{
		try{
			return remote.containsAxiom(axiom);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean containsEntity(Entity entity) throws KAON2Exception{
		try{
			return remote.containsEntity(entity);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void applyChanges(List<OntologyChangeEvent> changes) throws KAON2Exception{
		try{
			remote.applyChanges(changes);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void queryWithProgress(Term vars,Term query,ProgressListener listener) throws KAON2Exception{
		// getName runs before the try block, so if it fails the listener gets neither a start nor
		// an abort call.
		String ontologyName=getName();
		try{
			// Progress is reported as a single work unit: 0 of 1 before the remote query and 1 of
			// 1 after it returns.
			if(listener!=null){
				listener.operationStarted();
				listener.ontologyProcessingStarted(ontologyName);
				listener.phaseStarted(strings[2]);
				listener.workUnitCompleted(0,1);
			}
			
			remote.query(vars,query);

			if(listener!=null){
				listener.workUnitCompleted(1,1);
				listener.phaseCompleted(strings[2]);
				listener.ontologyProcessingCompleted(ontologyName);
				listener.operationCompleted();
			}
		}catch(RemoteException e){
			// The listener is told of the abort before the exception propagates. A RemoteException
			// is wrapped, while a KAON2Exception is rethrown unchanged.
			if(listener!=null) listener.operationAborted();
			throw new KAON2Exception(strings[0],e);
		}catch(KAON2Exception e){
			if(listener!=null) listener.operationAborted();
			throw e;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSatisfiable(Term query) throws KAON2Exception{
		try{
			return remote.isSatisfiable(query);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addFacts(FactFormula[] facts,FactFormula[] keys) throws KAON2Exception{
		try{
			remote.addFacts(facts,keys);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeFacts(FactFormula[] keys,FactFormula[] filter) throws KAON2Exception{
		try{
			remote.removeFacts(keys,filter);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void clearCache() throws KAON2Exception{
		try{
			remote.clearCache();
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int countAnswers(Map<String,IndexedAccess> columns) throws KAON2Exception{
		try{
			return remote.countAnswers(columns);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public <T> Set<T> retrieveAnswers(Map<String,IndexedAccess> columns) throws KAON2Exception{
		try{
			return remote.retrieveAnswers(columns);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public <T> Set<T> retrieveAnswerPage(Map<String,IndexedAccess> columns,int offset,int limit) throws KAON2Exception{
		try{
			return remote.retrieveAnswerPage(columns,offset,limit);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public <T> Cursor<T> openCursor(Map<String,IndexedAccess> columns) throws KAON2Exception{
		try{
			// The local variable shadows the field, so the server is reached explicitly through
			// this.remote.
			RemoteCursor remote=this.remote.openCursor(columns);
			// The remote cursor is wrapped so callers use the local Cursor interface. The element
			// type T is not checked, which is why unchecked warnings are suppressed.
			return new CursorWrapper<T>(remote);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void reset() throws KAON2Exception{
		try{
			remote.reset();
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConsistent() throws KAON2Exception{
		try{
			return remote.isConsistent();
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void close() throws KAON2Exception{
		try{
			remote.close();
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public EqualityRule getOptions() throws KAON2Exception{
		// This object implements EqualityRule itself, so the options are this session.
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isLoaded() throws KAON2Exception{
		try{
			return remote.isLoaded();
		}catch(RemoteException e){
			throw new KAON2Exception(strings[0],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Reasoner createReasoner(ReasonerConfig session) throws KAON2Exception{
		try{
			RemoteReasoner reasoner=remote.createReasoner();
			return new RemoteOntologyReasoner(session,reasoner);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<Description> getDescriptions() throws KAON2Exception{
		try{
			return remote.getDescriptions();
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public OntologyFormatting getFormatting(){
		// Formatting calls are served by this same object, which forwards them to the server.
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public Predicate getThingPredicate(){ return predicates.thing; }

	/**
	 * {@inheritDoc}
	 */
	public Predicate getNothingPredicate(){ return predicates.nothing; }

	/**
	 * {@inheritDoc}
	 */ 
	public Predicate getEqualityPredicate(){ return predicates.equality; }

	/**
	 * {@inheritDoc}
	 */
	public Predicate getInequalityPredicate(){ return predicates.inequality; }

	/**
	 * {@inheritDoc}
	 */
	public Predicate getPredicate(PredicateSymbol predicateSymbol) throws KAON2Exception{
		try{
			return remote.getPredicate(predicateSymbol);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean supportsDescription(Description description) throws KAON2Exception{
		try{
			return remote.supportsDescription(description);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean supportsObjectProperty(ObjectProperty property) throws KAON2Exception{
		try{
			return remote.supportsObjectProperty(property);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean supportsAnnotationProperty(AnnotationProperty property) throws KAON2Exception{
		try{
			return remote.supportsAnnotationProperty(property);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean supportsDataProperty(DataProperty property) throws KAON2Exception{
		try{
			return remote.supportsDataProperty(property);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean containsPredicateSymbol(PredicateSymbol predicateSymbol) throws KAON2Exception{
		try{
			return remote.containsPredicateSymbol(predicateSymbol);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean areEqual(Object a,Object b) throws KAON2Exception{
		try{
			return remote.areEqual(a,b);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized PredicateSource getPredicateTable(Predicate predicate) throws KAON2Exception{
		// A null lookup result alone is ambiguous; containsKey tells a cached "no descriptor"
		// apart from a predicate that was never asked for.
		PredicateSource predicateTable=predicateCache.get(predicate);
		// For example, for a predicate the server has no descriptor for, the first call stores
		// null and later calls find the key and return null without another remote call.
		if(predicateTable==null && !predicateCache.containsKey(predicate)){
			try{
				PredicateDescriptor descriptor=remote.getPredicateDescriptor(predicate);
				// The descriptor is wrapped together with this session and the predicate; a null
				// descriptor leaves the table null.
				if(descriptor!=null) predicateTable=new RemotePredicateLiteral(this,predicate,descriptor);
				predicateCache.put(predicate,predicateTable);
			}catch(RemoteException e){
				throw new KAON2Exception(strings[1],e);
			}
		}
		return predicateTable;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int estimateLiteral(Literal literal) throws KAON2Exception{
		// Returns -1 when the predicate has no table and a fixed 6 otherwise. It goes through the
		// cache, so at most the first call per predicate reaches the server.
		return (getPredicateTable(literal.getPredicate())==null) ? -1 : 6;
	}

	/**
	 * {@inheritDoc}
	 */
	public DocumentNode createCursor(ChangeListener engine,Controller job,QueryContext context,Literal[] literals,DocumentNode outerQuery,Variable[] bindVariables,Variable[] projections,int priority) throws KAON2Exception{
		try{
			// The fetcher is created on the server from the literals and variables. Its column
			// count is projections.length, so projections must not be null.
			RemoteFetcher fetcher=remote.createFetcher(literals,bindVariables,projections,priority);
			return new RemoteBatchIterator(engine,job,context,outerQuery,fetcher,projections.length);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public DocumentNode createQuery(ChangeListener engine,Controller job,QueryContext context,Literal[] body,Variable[] projections,int module) throws KAON2Exception{
		// Runs as a cursor with an empty-columns node as the outer query and no bind variables;
		// module is passed on as the priority.
		return createCursor(engine,job,context,body,Utilities.emptyColumns(engine,Utilities.EMPTY_COLUMNS),NO_VARIABLES,projections,module);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isPreserving(){ return predicates.preserving; }
	
	/**
	 * {@inheritDoc}
	 */
	public String getFormatName() throws KAON2Exception{
		try{
			return remote.getFormatName();
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean formattingPreservationEnabled() throws KAON2Exception{
		try{
			return remote.formattingPreservationEnabled();
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean canPreserveFormattingForAxiom(Axiom axiom) throws KAON2Exception{
		try{
			return remote.canPreserveFormattingForAxiom(axiom);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Namespaces getNamespaces() throws KAON2Exception{
		try{
			return remote.getNamespaces();
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void registerNamespacePrefix(String uri,String prefix) throws KAON2Exception{
		try{
			remote.registerNamespacePrefix(uri,prefix);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getAxiomText(Axiom axiom) throws KAON2Exception{
		try{
			return remote.getAxiomText(axiom);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAxiomText(Axiom axiom,String text) throws KAON2Exception{
		try{
			remote.setAxiomText(axiom,text);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addWhitespaceBefore(Axiom axiom,String whitespace) throws KAON2Exception{
		try{
			remote.addWhitespaceBefore(axiom,whitespace);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addWhitespaceAfter(Axiom axiom,String whitespace) throws KAON2Exception{
		try{
			remote.addWhitespaceAfter(axiom,whitespace);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void deleteWhitespaceBefore(Axiom axiom) throws KAON2Exception{
		try{
			remote.deleteWhitespaceBefore(axiom);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void deleteWhitespaceAfter(Axiom axiom) throws KAON2Exception{
		try{
			remote.deleteWhitespaceAfter(axiom);
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public FormattingElementCursor createPreservedAxiomsCursor() throws KAON2Exception{
		try{
			// The remote cursor is wrapped together with this session before it is returned.
			return new RemoteFormattingElementCursor(this,remote.createPreservedAxiomsCursor());
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public FormattingElementCursor createNonPreservedAxiomsCursor() throws KAON2Exception{
		try{
			// Wrapped the same way as the preserved-axioms cursor, but over the server's
			// non-preserved axioms.
			return new RemoteFormattingElementCursor(this,remote.createNonPreservedAxiomsCursor());
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void clear() throws KAON2Exception{
		try{
			// Only forwards the call; neither local cache is reset here.
			remote.clear();
		}catch(RemoteException e){
			throw new KAON2Exception(strings[1],e);
		}
	}
}
