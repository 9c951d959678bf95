/*
 * Wraps a parsed URL and an HttpURLConnection opened from it, so a caller can build a query string
 * and read a GET response. The URL is parsed in the constructor or in the update and query-string
 * methods. A connection object is created by createConnection, by updateURLAndRefreshConnection,
 * or by the query-string methods when their flag is true. doGET then sends the request on that
 * object. Callers must create the connection before doGET. Most failures are printed to stderr and
 * reported as false, while doGET rethrows.
 */
package dt.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HttpConnection {

	/**
	 * Stays null if the constructor's URL fails to parse, which makes both query-string methods
	 * throw.
	 */
	private URL url;
	/**
	 * Null until a connection is created; each refresh replaces it with a new one.
	 */
	private HttpURLConnection httpConn;
	
	/**
	 * Lista de métodos HTTP.
	 */
	public static final String METODO_GET 		= "GET";
	public static final String METODO_POST 		= "POST";
	public static final String METODO_HEAD 		= "HEAD";
	public static final String METODO_PUT 		= "PUT";
	public static final String METODO_DELETE 	= "DELETE";
	public static final String METODO_TRACE 	= "TRACE";
	public static final String METODO_OPTIONS 	= "OPTIONS";
	
	/**
	 * A malformed URL is only logged, so construction always succeeds.
	 */
	public HttpConnection(String urlString) {
		try {
			this.url = new URL(urlString);
		} catch (MalformedURLException e) {
			System.err.println("ERRO: A URL está no formato inválido para o protocolo HTTP.");
			e.printStackTrace();
		}
	}
	
	/**
	 * openConnection only builds the connection object; no request is sent until doGET calls
	 * connect.
	 */
	public boolean createConnection(){
		try{
			this.httpConn = (HttpURLConnection) url.openConnection();
			
		}
		catch(IOException e){
			System.err.println("ERRO: Não foi possível realizar a conexão com a URL definida.");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public void disconnect(){
		if(this.httpConn != null){
			this.httpConn.disconnect();
		}
	}
	
	/**
	 * The reader decodes the response body with the platform default charset, since
	 * InputStreamReader is given none.
	 */
	public BufferedReader doGET() throws Exception{
		try{
			this.httpConn.setRequestMethod(METODO_GET);
			this.httpConn.setDoInput(true);
			this.httpConn.setDoOutput(false);
			this.httpConn.connect();
			return new BufferedReader(new InputStreamReader(httpConn.getInputStream()) );
		}
		catch(Exception ex)
		{
			System.err.println("ERRO: Ocorreu um erro ao executar o método GET.");
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * If the URL parses but opening fails, the new URL is kept and false is still returned.
	 */
	public boolean updateURLAndRefreshConnection(String urlString){
		try {
			this.url = new URL(urlString);
		} catch (MalformedURLException e) {
			System.err.println("ERRO: A URL está no formato inválido para o protocolo HTTP.");
			e.printStackTrace();
			return false;
		}
		try{
			this.httpConn = (HttpURLConnection) url.openConnection();
		}
		catch(IOException e){
			System.err.println("ERRO: Não foi possível realizar a conexão com a URL definida.");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public boolean addQueryStringParameter(String key, String value, boolean refreshConnection) throws Exception{
		if(this.url == null)
			throw new Exception("ERRO: A URL não foi definida.");
		try{
			if(this.url.toString().contains("?"))
				this.url = new URL(this.url.toString() + "&" + URLEncoder.encode(key, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
			else
				this.url = new URL(this.url.toString() + "?" + URLEncoder.encode(key, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
		} catch (MalformedURLException e) {
			System.err.println("ERRO: A URL está no formato inválido para o protocolo HTTP.");
			e.printStackTrace();
			return false;
		}
		if(refreshConnection){
			try{
				this.httpConn = (HttpURLConnection) url.openConnection();
			}
			catch(IOException e){
				System.err.println("ERRO: Não foi possível realizar a conexão com a URL definida.");
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	public boolean addFirstQueryStringParameter(String key, String value, boolean refreshConnection) throws Exception{
		if(this.url == null)
			throw new Exception("ERRO: A URL não foi definida.");
		try{
			if(this.url.toString().contains("?")){
				this.url = new URL(this.url.toString().split("\\?")[0] + "?" + URLEncoder.encode(key, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
			}
			else
				this.url = new URL(this.url.toString() + "?" + URLEncoder.encode(key, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
		} catch (MalformedURLException e) {
			System.err.println("ERRO: A URL está no formato inválido para o protocolo HTTP.");
			e.printStackTrace();
			return false;
		}
		if(refreshConnection){
			try{
				this.httpConn = (HttpURLConnection) url.openConnection();
			}
			catch(IOException e){
				System.err.println("ERRO: Não foi possível realizar a conexão com a URL definida.");
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
}
