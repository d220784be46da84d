/*
 * Reads an encrypted config asset line by line, Base64-decoding each line and decrypting it with a
 * public key that Imagery extracts from an image asset, then keeps only the printable ASCII of
 * each result. Errors are printed rather than thrown, and the lines gathered up to that point are
 * returned. The readers are closed in a finally block through null-tolerant helpers.
 */
package com.ixvirio.resourcecontentprovider;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import com.ixvirio.security.DSPublicKey;
import com.ixvirio.security.Imagery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ResourceSecurity {
	

	public static void dump(byte[] b)
	{
		int i=0;
		String sep="";
		
		StringBuilder sb = new StringBuilder(); 		
		for( i=0; i<b.length; i++ )
		{
			sb.append(sep).append((b[i]&0xff));
			sep=",";
		}
	}

	/**
	 * Only bytes 32 to 126 are kept, dropping control characters and non-ASCII bytes; for example,
	 * bytes 65,10,66 give 'AB'.
	 */
	public static String toString(byte[] b)
	{
		int c;
		StringBuilder sb = new StringBuilder(b.length);
		for( int i=0; i<b.length; i++ )
		{
			c = b[i]&0xff;
			if( c>31 && c<127 )
			{
				sb.append((char)c);
			}
		}
		return sb.toString();
	}
	
	public ArrayList<String> getConfig(Context ctx, String configAsset, String imageAsset)
	{
		ArrayList<String> strings = new ArrayList<String>();
		
		InputStream isConfig = null;
		InputStreamReader irConfig = null;		
		BufferedReader brConfig = null;
		String line;
		String data = null;
		
		try
		{	
			
			Imagery imagery = new Imagery(); 
			DSPublicKey publicKey = null;
			
			AssetManager m = ctx.getAssets();
			// The key has to be extracted from the image before any config line can be decrypted.
			imagery.open(m.open(imageAsset));
			publicKey = imagery.extractPublicKey();
	
			isConfig = m.open(configAsset);
			irConfig = new InputStreamReader(isConfig);
			brConfig = new BufferedReader(irConfig);
			
			do
			{
				line = brConfig.readLine();
				if( line != null )
				{
					// Each line is one NO_WRAP Base64 block; if a line fails to decode or decrypt,
					// reading stops and the earlier lines stay in the result.
					data = toString(publicKey.decryptDataAsByteArray( Base64.decode(line, Base64.NO_WRAP) ));
					strings.add(data);
				}
			}
			while( line != null );
			
		}
		catch(Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			// Closing runs from the outermost reader inward, and each close failure is only
			// printed.
			safeClose( brConfig );
			safeClose( irConfig );												
			safeClose( isConfig );																				
		}
		
		return strings;
	}
	
	
	/**
	 * Null is skipped and an IOException on close is printed rather than thrown, so cleanup in
	 * finally cannot replace the method's return.
	 */
	private static final void safeClose(InputStream is)
	{
		try
		{
			if( is != null )
			{
				is.close();
			}
			
		}
		catch( IOException e)
		{
			e.printStackTrace();
		}
	}

	private static final void safeClose(InputStreamReader is)
	{
		try
		{
			if( is != null )
			{
				is.close();
			}
			
		}
		catch( IOException e)
		{
			e.printStackTrace();
		}
	}
	private static final void safeClose(BufferedReader is)
	{
		try
		{
			if( is != null )
			{
				is.close();
			}
			
		}
		catch( IOException e)
		{
			e.printStackTrace();
		}
	}
}
