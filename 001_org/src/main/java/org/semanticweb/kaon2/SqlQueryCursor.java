/*
 * Runs a generated SQL query each time the cursor executes and exposes the result rows through a
 * reused values array. Execute first bulk-inserts the input cursor's rows into a batch table from
 * a table manager that is shared through the query context. It then splices that table's name
 * between the prefix and suffix of the SQL and runs the query. Next reads one row at a time and
 * converts each column by its declared kind. Kind 1 values travel as integer keys that the
 * converter assigns, and they are mapped back on read. Close clears the converter, so those keys
 * only hold for a single execution.
 */
package org.semanticweb.kaon2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Variable;

public class SqlQueryCursor implements DocumentNode {
    protected final Controller session;
    protected final QueryContext bindings;
    protected final BuiltinPredicateResolver source;
    protected final DocumentNode input;
    /**
     * A one-column hash table that maps bound objects to integer keys. Its keys are only
     * meaningful until the next close, which clears it.
     */
    protected final TupleHashTable converter;
    /**
     * A single-slot tuple that is reused to look up an object in the converter without allocating
     * per value.
     */
    protected final Object[] scratch;
    /**
     * The row buffer, sized by the output variables. Each fetch refills it in place, so callers
     * that keep the array see it change after next.
     */
    protected final Object[] values;
    /**
     * The SQL text before and after the table marker. The suffix is null when the generated SQL
     * has no marker.
     */
    protected final String sqlPrefix;
    protected final String sqlSuffix;
    protected final ParameterColumn[] columns;
    /**
     * The parameter column kinds, cached once so each execution can acquire a matching batch
     * table.
     */
    protected final int[] columnKinds;
    protected final ResultColumn[] resultColumns;

    protected String sql;
    protected BatchTable batch;
    protected Statement statement;
    protected ResultSet resultSet;
    protected boolean exhausted;
    /**
     * The zero-based index of the current result row.
     */
    protected int rowCount;

    public SqlQueryCursor(final Controller session,final QueryContext bindings,BuiltinPredicateResolver source,final DocumentNode input,Variable[] inputVariables,Variable[] outputVariables,final ExecutionOptions options) throws KAON2Exception {
        try {
            this.session=session;
            this.bindings=bindings;
            this.source=source;
            this.input=input;
            this.converter=new TupleHashTable(new ObjectRowTable(1));
            this.scratch=new Object[1];
            this.values=new Object[outputVariables.length];

            String sql=options.generateSql(source.getDatabaseSpecifics());
            // The SQL is split at the marker. For "SELECT ... FROM <marker> WHERE ...", the prefix
            // is "SELECT ... FROM " and the suffix is " WHERE ...".
            int index=sql.indexOf(ExecutionOptions.TABLE_MARKER.getText());
            if (index==-1) {
                this.sqlPrefix=sql;
                this.sqlSuffix=null;
            }
            else {
                this.sqlPrefix=sql.substring(0,index);
                this.sqlSuffix=sql.substring(index+ExecutionOptions.TABLE_MARKER.getText().length());
            }
            
            this.columns=options.getParameterColumns();
            this.columnKinds=new int[columns.length];
            for (int i=0;i<columns.length;i++)
                columnKinds[i]=columns[i].getKind();

            this.resultColumns=options.getResultColumns();
        }
        catch (SQLException error) {
            // strings[0] is the message used to wrap every SQLException in this class.
            throw new KAON2Exception(strings[0],error);
        }
    }

    public DocumentNode getParent() {
        return input;
    }

    public String getSql() {
        return sql;
    }

    public int size() {
        return values.length;
    }

    public void execute() throws KAON2Exception {
        // Closing first lets a re-execution release the previous result set, statement and batch
        // table, and clear the converter keys.
        this.close();
        session.checkInterrupted();

        try {
            // Obtain the table manager.
            if (this.bindings==null)
                throw new KAON2Exception(strings[2]);
            
            // The table manager is shared per query context under the attribute named by
            // strings[1]. The first execution that finds none creates it and registers the cleanup
            // hook, and later executions reuse it.
            BindingsTableManager tableManager=(BindingsTableManager)this.bindings.getAttribute(strings[1]);
            if (tableManager==null) {
                tableManager=this.source.getConnection();
                this.bindings.setAttribute(strings[1], tableManager);
                this.bindings.registerHook(TableManagerCleanup.INSTANCE);
            }

            // Execute the input.
            this.input.execute();

            try {
                // An empty input leaves the cursor exhausted without running the query at all. The
                // finally block below still closes the input.
                if (this.input.isExhausted()) {
                    this.exhausted=true;
                    return;
                }

                // With no parameter columns, no batch table is made, and the query runs with the
                // prefix alone.
                if (this.columns.length>0) {
                    // Create a batch table.
                    this.batch=tableManager.acquireTable(this.columnKinds);

                    // Populate the table from the input.
                    PreparedStatement populateStatement=this.batch.getInsertStatement();
                    try {
                        populateStatement.clearBatch();
                        // The array is read once, and each loop pass reads the current row from
                        // it. This relies on the input updating the same array on next.
                        Object[] inputValues=this.input.getValues();

                        load_batch: while (!this.input.isExhausted()) {
                            for (int i=0;i<this.columns.length;i++) {
                                // Column i takes input value i. A value that does not fit its
                                // column kind, such as a String for kind 3, drops the whole row:
                                // the parameters already set are cleared and the input advances
                                // without addBatch.
                                if (bindParameter(inputValues[i],this.columns[i],i+1,populateStatement)) {
                                    populateStatement.clearParameters();
                                    this.input.next();
                                    continue load_batch;
                                }
                            }
                            populateStatement.addBatch();
                            this.input.next();
                        }
                        populateStatement.executeBatch();
                    }
                    finally {
                        // Clearing in finally keeps a failed batch from leaving queued rows on the
                        // insert statement that the batch table keeps.
                        populateStatement.clearBatch();
                    }
                }
            }
            finally {
                // The input is closed whether loading succeeded or failed. Every row it had has
                // been consumed by this point.
                this.input.close();
            }

            // Generate the SQL query.
            this.sql=this.sqlPrefix;
            if (this.batch!=null) {
                // The batch table name goes where the marker was, so the query reads the rows just
                // inserted.
                this.sql+=this.batch.getName();
                this.sql+=this.sqlSuffix;
            }

            // Execute the query.
            this.statement=tableManager.getConnection().createStatement();
            this.resultSet=this.statement.executeQuery(this.sql);

            // Read first row.
            this.exhausted=false;
            this.rowCount=0;
            // Reading the first row now makes isExhausted and getValues valid right after execute,
            // with the row index at 0.
            fetchRow();
        }
        catch (SQLException error) {
            // Partial resources are released before rethrowing, so a failed execute leaves nothing
            // open.
            this.close();
            throw new KAON2Exception(strings[0],error);
        }
        catch (KAON2Exception error) {
            this.close();
            throw error;
        }
    }

    public void close() throws KAON2Exception {
        this.converter.clear();
        this.exhausted=true;
        this.sql=null;
        this.rowCount=0;

        // Despite its name, this holds the latest failure, because each later catch overwrites it.
        // It is thrown only after all three resources have been released and nulled.
        SQLException firstError=null;
        if (this.resultSet!=null) {
            try {
                this.resultSet.close();
            }
            catch (SQLException error) {
                firstError=error;
            }
            this.resultSet=null;
        }
        
        if (this.statement!=null) {
            try {
                this.statement.close();
            }
            catch (SQLException error) {
                firstError=error;
            }
            this.statement=null;
        }

        // The batch table is released last, after the statement that queried it.
        if (this.batch!=null) {
            try {
                this.batch.release();
            }
            catch (SQLException error) {
                firstError=error;
            }
            this.batch=null;
        }

        if (firstError!=null)
            throw new KAON2Exception(strings[0],firstError);
    }

    public Object[] getValues() throws KAON2Exception {
        return this.values;
    }

    public boolean isExhausted() throws KAON2Exception {
        return this.exhausted;
    }

    public void next() throws KAON2Exception {
        this.session.checkInterrupted();
        if (!this.exhausted) {
            // The index is incremented before fetching. Over a two-row result, two calls to next
            // leave rowCount at 2 with the cursor exhausted.
            this.rowCount++;
            fetchRow();
        }
    }

    public int getRow() throws KAON2Exception {
        return this.rowCount;
    }

    protected void fetchRow() throws KAON2Exception {
        try {
            // At the end of the results, values keeps the last row's contents, and only the
            // exhausted flag changes.
            if (!this.resultSet.next()) {
                this.exhausted=true;
                return;
            }
            // JDBC column ordinals are 1-based, so buffer slot i reads column i+1.
            for (int i=0;i<resultColumns.length;i++)
                this.values[i]=readColumn(resultColumns[i],i+1,resultSet);
        }
        catch (SQLException error) {
            throw new KAON2Exception(strings[0],error);
        }
    }

    protected boolean bindParameter(Object o,ParameterColumn column,int index,PreparedStatement statement) throws SQLException {
        // Constants are unwrapped, so both a Constant and its raw value bind the same way.
        if (o instanceof Constant)
            o=((Constant)o).getValue();

        // For a known kind, a null binds SQL NULL typed by that kind and never skips the row.
        // Kinds 1 and 3 both use INTEGER, and kinds 4 and 5 both use SMALLINT.
        if (o==null) {
            int sqlType;
            switch (column.getKind()) {
                case 1:
                    sqlType=Types.INTEGER;
                    break;
                case 2:
                    sqlType=Types.VARCHAR;
                    break;
                case 3:
                    sqlType=Types.INTEGER;
                    break;
                case 4:
                case 5:
                    sqlType=Types.SMALLINT;
                    break;
                case 6:
                    sqlType=Types.FLOAT;
                    break;
                case 7:
                    sqlType=Types.DOUBLE;
                    break;
                case 8:
                    sqlType=Types.TIMESTAMP;
                    break;
                case 9:
                    sqlType=Types.BOOLEAN;
                    break;
                default:
                    throw new IllegalArgumentException(strings[4]+column.getKind()+strings[3]);
            }
            statement.setNull(index,sqlType);
            return false;
        }
        else {
            // A return of true means the value's Java type does not match the kind, and the caller
            // then skips the row.
            switch (column.getKind()) {
                case 1:
                    // The object is bound by the integer key the converter assigns to it.
                    scratch[0]=o;
                    // addOrGet returns the same key for an object already seen in this execution,
                    // so equal objects bind equal integers.
                    statement.setInt(index,converter.addOrGet(scratch,null));
                    return false;
                case 2:
                    if (!(o instanceof String))
                        return true;
                    statement.setString(index,(String)o);
                    return false;
                case 3:
                    if (!(o instanceof Integer))
                        return true;
                    statement.setInt(index,(Integer)o);
                    return false;
                case 4:
                    if (!(o instanceof Short))
                        return true;
                    statement.setShort(index,(Short)o);
                    return false;
                case 5:
                    if (!(o instanceof Byte))
                        return true;
                    // The byte is widened to short to fit the SMALLINT column used for kind 5.
                    statement.setShort(index,(short)((Byte)o).byteValue());
                    return false;
                case 6:
                    if (!(o instanceof Float))
                        return true;
                    statement.setFloat(index,(Float)o);
                    return false;
                case 7:
                    if (!(o instanceof Double))
                        return true;
                    statement.setDouble(index,(Double)o);
                    return false;
                case 8:
                    // The date is bound through its millisecond time as a java.sql.Date.
                    if (o instanceof Date)
                        statement.setDate(index,new java.sql.Date(((java.util.Date)o).getTime()));
                    else if (o instanceof java.sql.Date)
                        statement.setDate(index,(java.sql.Date)o);
                    else
                        return true;
                    return false;
                case 9:
                    if (!(o instanceof Boolean))
                        return true;
                    statement.setBoolean(index,(Boolean)o);
                    return false;
                default:
                    throw new IllegalArgumentException(strings[4]+column.getKind()+strings[3]);
            }
        }
    }

    protected Object readColumn(ResultColumn column,int index,ResultSet results) throws SQLException {
        Object constant;
        switch (column.getType()) {
            case 1:
                // Kind 1 returns the stored object itself, without wrapping it in a constant. A
                // SQL NULL gives a plain null.
                int converted=results.getInt(index);
                if (results.wasNull())
                    return null;
                else
                    return converter.getTupleStore().get(converted,0);
            case 2:
                constant=results.getString(index);
                break;
            case 3:
                // The primitive getters return 0 or false for SQL NULL, so wasNull is needed to
                // tell NULL apart from a real zero.
                constant=results.getInt(index);
                if (results.wasNull())
                    constant=null;
                break;
            case 4:
                constant=results.getShort(index);
                if (results.wasNull())
                    constant=null;
                break;
            case 5:
                constant=results.getByte(index);
                if (results.wasNull())
                    constant=null;
                break;
            case 6:
                constant=results.getFloat(index);
                if (results.wasNull())
                    constant=null;
                break;
            case 7:
                constant=results.getDouble(index);
                if (results.wasNull())
                    constant=null;
                break;
            case 8:
                constant=results.getDate(index);
                break;
            case 9:
                constant=results.getBoolean(index);
                if (results.wasNull())
                    constant=null;
                break;
            default:
                throw new IllegalArgumentException(strings[4]+column.getType()+strings[3]);
        }
        // Every other kind is wrapped as a constant, including a NULL column, which becomes a
        // constant of null.
        return KAON2Manager.factory().constant(constant);
    }

    public static SqlQueryCursor create(ChangeListener iterated,Controller connection,QueryContext bindings,BuiltinPredicateResolver source,DocumentNode input,Variable[] inputVariables,Variable[] outputVariables,ExecutionOptions options) throws KAON2Exception {
        // The tracking subclass is used only when a change listener is supplied; otherwise a plain
        // cursor is returned.
        if (iterated==null)
            return new SqlQueryCursor(connection,bindings,source,input,inputVariables,outputVariables,options);
        else
            return new TrackingSqlQueryCursor(iterated,connection,bindings,source,input,inputVariables,outputVariables,options);
    }

    /**
     * These are message texts and the context attribute key: index 0 wraps SQL errors, index 1
     * names the table manager attribute, and indexes 4 and 3 surround the bad kind in argument
     * errors.
     */
    private static String[] strings;
    static {
        String[] asd=new String[5];
char[] cd="".toCharArray();
for (int i=0;i<cd.length;i++) {
	int key;
	switch (i%5) {case 0: key=105; break; case 1: key=53; break; case 2: key=116; break; case 3: key=106; break; default: key=74;}
	cd[i]^=key;}
asd[0]=new String(cd).intern();	cd="".toCharArray();
for (int i=0;i<cd.length;i++) {
	int key;
	switch (i%5) {case 0: key=105; break; case 1: key=53; break; case 2: key=116; break; case 3: key=106; break; default: key=74;}
	cd[i]^=key;}
asd[1]=new String(cd).intern();	cd="".toCharArray();
for (int i=0;i<cd.length;i++) {
	int key;
	switch (i%5) {case 0: key=105; break; case 1: key=53; break; case 2: key=116; break; case 3: key=106; break; default: key=74;}
	cd[i]^=key;}
asd[2]=new String(cd).intern();	cd="".toCharArray();
for (int i=0;i<cd.length;i++) {
	int key;
	switch (i%5) {case 0: key=105; break; case 1: key=53; break; case 2: key=116; break; case 3: key=106; break; default: key=74;}
	cd[i]^=key;}
asd[3]=new String(cd).intern();	cd="".toCharArray();
for (int i=0;i<cd.length;i++) {
	int key;
	switch (i%5) {case 0: key=105; break; case 1: key=53; break; case 2: key=116; break; case 3: key=106; break; default: key=74;}
	cd[i]^=key;}
asd[4]=new String(cd).intern();
	strings=asd;
    }
}
