/*
 * Static helpers that read and write typed values in one private SharedPreferences file named
 * "Setting". Each call looks the file up again from the given Context. Each setter opens an
 * editor, writes a single key and commits it. Objects are stored as Java-serialized bytes turned
 * into Base64 text under a string key, and they are read back by reversing those steps. The remove
 * and clear helpers act on the same file, so every key written here shares one namespace.
 */
package com.sybenia.common.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Map;

import org.kobjects.base64.Base64;

/**
 * 用来存储保存常用到的DATA数据
 */
public class CommonXML {
	private static final String xmlName = "Setting";
	/**
	 * 
	 * @param context
	 * @return
	 */
	public static Map<String, ? >getAll(Context context){
		// Returns every key in the file, each value in the type it was stored with, so booleans,
		// numbers, strings and Base64 object strings come back mixed.
		SharedPreferences sp= context.getSharedPreferences(xmlName,Context.MODE_PRIVATE);
		return sp.getAll();
	}
	/**
	 * key-value
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setBoolean(Context context ,String key,boolean value){
		

	   SharedPreferences sp=context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
	   Editor mEditor =sp.edit();//获取编辑器
	   mEditor.putBoolean(key, value);
	   // commit writes synchronously before returning, so a get right after a set sees the new
	   // value.
	   mEditor.commit();
	}
	/**
	 * 获取值方法
	 * @param context
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static boolean getBoolean(Context context ,String key , boolean defValue ){
	   SharedPreferences sp=context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);	   
	   return sp.getBoolean(key, defValue);
	}
	/**
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setFloat(Context context ,String key,Float value){
	   SharedPreferences sp=context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
	   Editor mEditor =sp.edit();//获取编辑器
	   mEditor.putFloat(key, value);
	   mEditor.commit();
	}
	public static float getFloat(Context context ,String key , float defValue ){
	   SharedPreferences sp=context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
	   return sp.getFloat(key, defValue);
	}
	public static void setInt(Context context ,String key,int value){
	   SharedPreferences sp=context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
	   Editor mEditor =sp.edit();//获取编辑器
	   mEditor.putInt(key, value);
	   mEditor.commit();
	}
	public static int getInt(Context context ,String key , int defValue ){
	   SharedPreferences sp=context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
	   return sp.getInt(key, defValue);
	}
	public static void setLong(Context context ,String key,long value){
	   SharedPreferences sp=context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
	   Editor mEditor =sp.edit();//获取编辑器
	   mEditor.putLong(key, value);
	   mEditor.commit();
	}
	public static long getLong(Context context ,String key , long defValue ){
	   SharedPreferences sp=context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
	   return sp.getLong(key, defValue);
	}
	public static void setString(Context context ,String key,String value){
	   SharedPreferences sp=context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
	   Editor mEditor =sp.edit();//获取编辑器
	   mEditor.putString(key, value);
	   mEditor.commit();
	}
	public static String getString(Context context ,String key , String defValue ){
	   SharedPreferences sp=context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
	   return sp.getString(key, defValue);
	}
	
	public static void setObject(Context context,String key ,Object value){
		   SharedPreferences sp=context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
		   ByteArrayOutputStream baos=new ByteArrayOutputStream();
		   String str;
		try {
			ObjectOutputStream oos=new ObjectOutputStream(baos);
			oos.writeObject(value);
			// The serialized bytes become Base64 text so they fit in a string preference;
			// getObject decodes them with the same Base64 class.
			str = new String(Base64.encode(baos.toByteArray()));
			Editor mEditor =sp.edit();//获取编辑器
			   mEditor.putString(key, str);
			   mEditor.commit();
		} catch (IOException e) {
			// If serialization fails, for example because the value is not Serializable, nothing
			// is written and any earlier value under the key stays.
			e.printStackTrace();
		}		   
	}
	
	/**
	 * Unlike the other helpers this is an instance method, so it needs a CommonXML object to call.
	 */
	public Object getObject(Context context, String key){
		   SharedPreferences sp=context.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
		   String result=sp.getString(key, "");
		   byte[] base64=Base64.decode(result);
		   ByteArrayInputStream bais=new ByteArrayInputStream(base64);
		   // Any decoding or deserialization failure is printed and leaves obj as null, so callers
		   // get null rather than an exception.
		   Object obj=null;
		try {
			ObjectInputStream bis=new ObjectInputStream(bais);
			try {
				obj=bis.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 return obj;
	}
	
	/**
	* 删除某一个值
	* @param context
	*/
	public static void removeValue(Context context,String key) {

		Editor sp=context.getSharedPreferences(xmlName, Context.MODE_PRIVATE).edit();
		sp.remove(key);
		sp.commit();
	}
	public static void removeAllValues(Context context) {
		Editor sp= context.getSharedPreferences(xmlName, Context.MODE_PRIVATE).edit();
		// Clears every key in "Setting", including objects stored by setObject.
		sp.clear();
		sp.commit();
	}
}
