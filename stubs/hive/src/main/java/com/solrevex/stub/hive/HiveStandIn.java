// Stand-in for HiveServer2 (a server that can't be had here): a Thrift server on 127.0.0.1 that answers the Hive JDBC
// driver (binary transport, connection setting auth=noSasl) for tables held as CSV files:
// <data folder>/<database>/<table>.csv, whose first line names the columns as name:type (types string, int,
// bigint, double, timestamp, date). It answers "show databases", "SHOW TABLES IN db", "DESCRIBE [db.]table",
// "SELECT * FROM [db.]table", "SELECT a, b FROM [db.]table [LIMIT n]" and "select * from (query) alias limit 0";
// any other statement is answered with an error. Session handling, operation states and result fetching are
// the plainest the driver accepts. Start: java ... com.solrevex.stub.hive.HiveStandIn PORT DATA_FOLDER
package com.solrevex.stub.hive;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hive.org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.hive.org.apache.thrift.server.TServer;
import org.apache.hive.org.apache.thrift.server.TThreadPoolServer;
import org.apache.hive.org.apache.thrift.transport.TServerSocket;
import org.apache.hive.service.rpc.thrift.TCLIService;
import org.apache.hive.service.rpc.thrift.TCloseOperationResp;
import org.apache.hive.service.rpc.thrift.TCloseSessionResp;
import org.apache.hive.service.rpc.thrift.TColumn;
import org.apache.hive.service.rpc.thrift.TColumnDesc;
import org.apache.hive.service.rpc.thrift.TDoubleColumn;
import org.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import org.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import org.apache.hive.service.rpc.thrift.TFetchResultsReq;
import org.apache.hive.service.rpc.thrift.TFetchResultsResp;
import org.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import org.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import org.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
import org.apache.hive.service.rpc.thrift.THandleIdentifier;
import org.apache.hive.service.rpc.thrift.TI32Column;
import org.apache.hive.service.rpc.thrift.TI64Column;
import org.apache.hive.service.rpc.thrift.TOpenSessionReq;
import org.apache.hive.service.rpc.thrift.TOpenSessionResp;
import org.apache.hive.service.rpc.thrift.TOperationHandle;
import org.apache.hive.service.rpc.thrift.TOperationState;
import org.apache.hive.service.rpc.thrift.TOperationType;
import org.apache.hive.service.rpc.thrift.TPrimitiveTypeEntry;
import org.apache.hive.service.rpc.thrift.TRowSet;
import org.apache.hive.service.rpc.thrift.TSessionHandle;
import org.apache.hive.service.rpc.thrift.TStatus;
import org.apache.hive.service.rpc.thrift.TStatusCode;
import org.apache.hive.service.rpc.thrift.TStringColumn;
import org.apache.hive.service.rpc.thrift.TTableSchema;
import org.apache.hive.service.rpc.thrift.TTypeDesc;
import org.apache.hive.service.rpc.thrift.TTypeEntry;
import org.apache.hive.service.rpc.thrift.TTypeId;

/**
 * Each TCLIService call goes through a dynamic proxy to answer, which dispatches on the method
 * name; ExecuteStatement runs the statement at once and keeps its Result in operations under the
 * operation's GUID, where GetResultSetMetadata and FetchResults later look it up.
 */
public class HiveStandIn {

	/** A result: column names and types, and rows of text values (null is NULL). */
	static class Result {
		final List<String> names = new ArrayList<>();
		final List<String> types = new ArrayList<>();
		final List<String[]> rows = new ArrayList<>();
		boolean fetched;
	}

	private final File dataFolder;
	private final Map<ByteBuffer, Result> operations = new ConcurrentHashMap<>();
	private TServer server;

	public HiveStandIn(File dataFolder) {
		this.dataFolder = dataFolder;
	}

	public static void main(String[] args) throws Exception {
		HiveStandIn standIn = new HiveStandIn(new File(args[1]));
		System.out.println("Hive stand-in on 127.0.0.1:" + standIn.start(Integer.parseInt(args[0])));
		standIn.server.serve();
	}

	/** Opens the port (0: a free one) and returns it; serve() or a thread started by startInBackground answers. */
	public int start(int port) throws Exception {
		TServerSocket socket = new TServerSocket(new java.net.ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress()));
		TCLIService.Iface handler = (TCLIService.Iface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TCLIService.Iface.class }, (proxy, method, arguments) -> answer(method, arguments[0]));
		server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(new TCLIService.Processor<>(handler))
				.protocolFactory(new TBinaryProtocol.Factory()));
		return socket.getServerSocket().getLocalPort();
	}

	/** Starts answering on a daemon thread. */
	public int startInBackground(int port) throws Exception {
		int bound = start(port);
		Thread thread = new Thread(server::serve, "hive-stand-in");
		thread.setDaemon(true);
		thread.start();
		return bound;
	}

	public void stop() {
		server.stop();
	}

	private static TStatus ok() {
		return new TStatus(TStatusCode.SUCCESS_STATUS);
	}

	private static THandleIdentifier newHandle() {
		UUID id = UUID.randomUUID();
		ByteBuffer guid = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
		guid.flip();
		return new THandleIdentifier(guid, ByteBuffer.wrap(new byte[16]));
	}

	private Object answer(Method method, Object request) throws Exception {
		switch (method.getName()) {
			case "OpenSession": {
				TOpenSessionResp response = new TOpenSessionResp(ok(), ((TOpenSessionReq) request).getClient_protocol());
				response.setSessionHandle(new TSessionHandle(newHandle()));
				response.setConfiguration(new HashMap<>());
				return response;
			}
			case "CloseSession":
				return new TCloseSessionResp(ok());
			case "ExecuteStatement":
				return execute(((TExecuteStatementReq) request).getStatement());
			case "GetOperationStatus": {
				TGetOperationStatusResp response = new TGetOperationStatusResp(ok());
				// Every operation reports FINISHED_STATE, whatever handle is asked about, because
				// the statement already ran to completion inside ExecuteStatement; HiveServer2
				// reports the operation's actual state.
				response.setOperationState(TOperationState.FINISHED_STATE);
				return response;
			}
			case "GetResultSetMetadata":
				return metadata(operations.get(((TGetResultSetMetadataReq) request).getOperationHandle().getOperationId().bufferForGuid()));
			case "FetchResults":
				return fetch((TFetchResultsReq) request);
			case "CloseOperation":
			case "CancelOperation":
				// Both only answer success: the Result stays in operations, so a later fetch still
				// finds it, while HiveServer2 discards a closed operation.
				return method.getReturnType().getConstructor(TStatus.class).newInstance(ok());
			default: {
				TStatus error = new TStatus(TStatusCode.ERROR_STATUS);
				error.setErrorMessage(method.getName() + " is not held by the Hive stand-in.");
				// Calls that HiveServer2 serves, such as GetTables, GetSchemas or GetColumns, get
				// ERROR_STATUS here.
				return method.getReturnType().getConstructor(TStatus.class).newInstance(error);
			}
		}
	}

	private TExecuteStatementResp execute(String statement) {
		Result result;
		try {
			// The statement runs synchronously whatever runAsync the request carries, unlike
			// HiveServer2, which can run it in the background.
			result = run(statement.trim());
		} catch (IOException | IllegalArgumentException e) {
			TStatus error = new TStatus(TStatusCode.ERROR_STATUS);
			error.setErrorMessage("Error while compiling statement: FAILED: " + e.getMessage());
			error.setSqlState("42000");
			error.setErrorCode(10001);
			return new TExecuteStatementResp(error);
		}
		THandleIdentifier id = newHandle();
		operations.put(id.bufferForGuid(), result);
		TExecuteStatementResp response = new TExecuteStatementResp(ok());
		TOperationHandle handle = new TOperationHandle(id, TOperationType.EXECUTE_STATEMENT, true);
		response.setOperationHandle(handle);
		return response;
	}

	private static final Pattern SHOW_TABLES = Pattern.compile("(?i)show\\s+tables\\s+in\\s+(\\S+)");
	private static final Pattern DESCRIBE = Pattern.compile("(?i)describe\\s+(\\S+)");
	private static final Pattern WRAPPED = Pattern.compile("(?is)select\\s+\\*\\s+from\\s+\\((.*)\\)\\s+\\w+\\s+limit\\s+0");
	private static final Pattern SELECT = Pattern.compile("(?is)select\\s+(.+?)\\s+from\\s+(\\S+)(?:\\s+limit\\s+(\\d+))?\\s*;?");

	Result run(String statement) throws IOException {
		Matcher m;
		if (statement.equalsIgnoreCase("show databases")) {
			Result result = columns("database_name:string");
			File[] folders = dataFolder.listFiles(File::isDirectory);
			Arrays.sort(folders);
			for (File folder : folders) {
				result.rows.add(new String[] { folder.getName() });
			}
			return result;
		}
		if ((m = SHOW_TABLES.matcher(statement)).matches()) {
			Result result = columns("tab_name:string");
			File[] files = new File(dataFolder, name(m.group(1))).listFiles((dir, file) -> file.endsWith(".csv"));
			if (files == null) {
				throw new IllegalArgumentException("Database does not exist: " + name(m.group(1)));
			}
			Arrays.sort(files);
			for (File file : files) {
				result.rows.add(new String[] { file.getName().replace(".csv", "") });
			}
			return result;
		}
		if ((m = DESCRIBE.matcher(statement)).matches()) {
			Result table = table(m.group(1));
			Result result = columns("col_name:string", "data_type:string", "comment:string");
			for (int i = 0; i < table.names.size(); i++) {
				result.rows.add(new String[] { table.names.get(i), table.types.get(i), "" });
			}
			return result;
		}
		if ((m = WRAPPED.matcher(statement)).matches()) {
			Result result = run(m.group(1).trim());
			result.rows.clear();
			return result;
		}
		if ((m = SELECT.matcher(statement)).matches()) {
			Result table = table(m.group(2));
			int limit = m.group(3) == null ? Integer.MAX_VALUE : Integer.parseInt(m.group(3));
			if (m.group(1).trim().equals("*")) {
				while (table.rows.size() > limit) {
					table.rows.remove(table.rows.size() - 1);
				}
				return table;
			}
			Result result = new Result();
			List<Integer> picked = new ArrayList<>();
			for (String column : m.group(1).split(",")) {
				int index = table.names.indexOf(name(column.trim()));
				if (index < 0) {
					throw new IllegalArgumentException("Invalid column reference '" + column.trim() + "'");
				}
				picked.add(index);
				result.names.add(table.names.get(index));
				result.types.add(table.types.get(index));
			}
			for (String[] row : table.rows.subList(0, Math.min(limit, table.rows.size()))) {
				String[] out = new String[picked.size()];
				for (int i = 0; i < out.length; i++) {
					out[i] = row[picked.get(i)];
				}
				result.rows.add(out);
			}
			return result;
		}
		throw new IllegalArgumentException("The Hive stand-in does not hold the statement: " + statement);
	}

	private static Result columns(String... declarations) {
		Result result = new Result();
		for (String declaration : declarations) {
			String[] parts = declaration.split(":");
			result.names.add(parts[0].trim().toLowerCase(Locale.ROOT));
			result.types.add(parts.length > 1 ? parts[1].trim().toLowerCase(Locale.ROOT) : "string");
		}
		return result;
	}

	/** A name without its backticks, lower case (Hive's names are not case sensitive). */
	private static String name(String quoted) {
		return quoted.replace("`", "").toLowerCase(Locale.ROOT);
	}

	private Result table(String qualifiedName) throws IOException {
		String plain = name(qualifiedName);
		int dot = plain.indexOf('.');
		File file = new File(new File(dataFolder, dot < 0 ? "default" : plain.substring(0, dot)),
				(dot < 0 ? plain : plain.substring(dot + 1)) + ".csv");
		if (!file.isFile()) {
			throw new IllegalArgumentException("Table not found " + plain);
		}
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		Result result = columns(lines.get(0).split(","));
		for (String line : lines.subList(1, lines.size())) {
			if (!line.isBlank()) {
				String[] cells = line.split(",", -1);
				String[] row = new String[result.names.size()];
				for (int i = 0; i < row.length; i++) {
					row[i] = i < cells.length && !cells[i].isEmpty() ? cells[i] : null;
				}
				result.rows.add(row);
			}
		}
		return result;
	}

	private static TTypeId typeId(String type) {
		switch (type) {
			case "int":
				return TTypeId.INT_TYPE;
			case "bigint":
				return TTypeId.BIGINT_TYPE;
			case "double":
				return TTypeId.DOUBLE_TYPE;
			case "timestamp":
				return TTypeId.TIMESTAMP_TYPE;
			case "date":
				return TTypeId.DATE_TYPE;
			default:
				return TTypeId.STRING_TYPE;
		}
	}

	private static TGetResultSetMetadataResp metadata(Result result) {
		TTableSchema schema = new TTableSchema();
		for (int i = 0; i < result.names.size(); i++) {
			TTypeDesc type = new TTypeDesc();
			type.addToTypes(TTypeEntry.primitiveEntry(new TPrimitiveTypeEntry(typeId(result.types.get(i)))));
			schema.addToColumns(new TColumnDesc(result.names.get(i), type, i + 1));
		}
		TGetResultSetMetadataResp response = new TGetResultSetMetadataResp(ok());
		response.setSchema(schema);
		return response;
	}

	/** All rows in the first fetch of the results (columns), nothing after; fetches of the log are empty. */
	private TFetchResultsResp fetch(TFetchResultsReq request) {
		Result result = operations.get(request.getOperationHandle().getOperationId().bufferForGuid());
		TRowSet rows = new TRowSet(0, new ArrayList<>());
		boolean all = request.getFetchType() != 0 || result == null || result.fetched;
		for (int column = 0; result != null && column < result.names.size(); column++) {
			final int c = column;
			TTypeId type = typeId(result.types.get(c));
			List<String[]> data = all ? new ArrayList<>() : result.rows;
			BitSet nulls = new BitSet();
			for (int r = 0; r < data.size(); r++) {
				nulls.set(r, data.get(r)[c] == null);
			}
			ByteBuffer nullBytes = ByteBuffer.wrap(nulls.toByteArray());
			if (type == TTypeId.INT_TYPE) {
				List<Integer> values = new ArrayList<>();
				data.forEach(row -> values.add(row[c] == null ? 0 : Integer.parseInt(row[c].trim())));
				rows.addToColumns(TColumn.i32Val(new TI32Column(values, nullBytes)));
			} else if (type == TTypeId.BIGINT_TYPE) {
				List<Long> values = new ArrayList<>();
				data.forEach(row -> values.add(row[c] == null ? 0 : Long.parseLong(row[c].trim())));
				rows.addToColumns(TColumn.i64Val(new TI64Column(values, nullBytes)));
			} else if (type == TTypeId.DOUBLE_TYPE) {
				List<Double> values = new ArrayList<>();
				data.forEach(row -> values.add(row[c] == null ? 0 : Double.parseDouble(row[c].trim())));
				rows.addToColumns(TColumn.doubleVal(new TDoubleColumn(values, nullBytes)));
			} else {
				List<String> values = new ArrayList<>();
				data.forEach(row -> values.add(row[c] == null ? "" : row[c]));
				rows.addToColumns(TColumn.stringVal(new TStringColumn(values, nullBytes)));
			}
		}
		if (result != null && request.getFetchType() == 0) {
			result.fetched = true;
		}
		TFetchResultsResp response = new TFetchResultsResp(ok());
		// The request's maxRows is ignored, since the first fetch carries every row, where
		// HiveServer2 returns at most maxRows per fetch.
		response.setHasMoreRows(false);
		response.setResults(rows);
		return response;
	}
}
