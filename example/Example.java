/*
 * Sends a GET to the first argument's URL, with later arguments as query parameters, and prints
 * each body line.
 */
import dt.http.HttpConnection;

import java.io.BufferedReader;

// Usage: java -cp target/classes example/Example.java URL [KEY VALUE]...
public class Example {

	public static void main(String[] args) throws Exception {
		HttpConnection conn = new HttpConnection(args[0]);
		// An odd trailing argument has no pair and is skipped.
		for (int i = 1; i + 1 < args.length; i += 2)
			conn.addQueryStringParameter(args[i], args[i + 1], false);
		conn.createConnection();
		BufferedReader body = conn.doGET();
		String line;
		while ((line = body.readLine()) != null)
			System.out.println(line);
		conn.disconnect();
	}
}
