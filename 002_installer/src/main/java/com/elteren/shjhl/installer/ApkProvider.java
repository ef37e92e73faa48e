/*
 * Serves installer APKs read-only through a content provider, for two URI shapes under one
 * authority: apk/<id> for entries listed in Payload, and online/<64 hex> for a downloaded update
 * pinned in the online-update preferences. getType, query and openFile each repeat the same URI
 * and file checks before answering, so a rejected URI yields null or FileNotFoundException. On the
 * online path the file is found by the stored version and hash, and its SHA-256 is recomputed on
 * every call. Insert, update and delete always throw.
 */
package com.elteren.shjhl.installer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;

public final class ApkProvider extends ContentProvider{
	/**
	 * Only a lowercase 64-character hex second segment matches; an uppercase hash falls through to
	 * id() and is rejected there.
	 */
	private boolean online(Uri uri){return"content".equals(uri.getScheme())&&"com.elteren.shjhl.installer.payload".equals(uri.getAuthority())&&uri.getQuery()==null&&uri.getFragment()==null&&uri.getPathSegments().size()==2&&"online".equals(uri.getPathSegments().get(0))&&uri.getPathSegments().get(1).matches("[a-f0-9]{64}");}
	private File onlineFile(Uri uri)throws Exception{
		String hash=uri.getPathSegments().get(1);
		android.content.SharedPreferences p=getContext().getSharedPreferences("online-update",android.content.Context.MODE_PRIVATE);
		// Only the hash currently stored as apkHash can be served, so an earlier download stops
		// being reachable once a newer one is pinned.
		if(!hash.equals(p.getString("apkHash","")))throw new java.io.FileNotFoundException("ONLINE_PIN");
		File f=EditionOnlineCore.file(InstallerFiles.root(getContext()),p.getLong("apkVersion",0),hash);
		// Size and hash are checked again, so a file altered or truncated after pinning is
		// refused.
		if(!f.isFile()||f.length()!=p.getLong("apkBytes",0)||!UpdateCore.hash(f).equals(hash))throw new java.io.FileNotFoundException("ONLINE_HASH");
		return f;
	}
	private String id(Uri uri)throws java.io.FileNotFoundException{
		if(!"content".equals(uri.getScheme())||!"com.elteren.shjhl.installer.payload".equals(uri.getAuthority())||uri.getQuery()!=null||uri.getFragment()!=null||uri.getPathSegments().size()!=2||!"apk".equals(uri.getPathSegments().get(0)))throw new java.io.FileNotFoundException("APK_URI");
		String value=uri.getPathSegments().get(1);
		Payload.Item item=Payload.byId(value);
		if(item==null||!"apk".equals(item.kind))throw new java.io.FileNotFoundException("APK_ID");
		return value;
	}
	@Override public boolean onCreate(){return true;}
	/**
	 * The checks run only for the exceptions they throw; any failure, including a hash mismatch,
	 * becomes null.
	 */
	@Override public String getType(Uri uri){try{if(online(uri))onlineFile(uri);else id(uri);return"application/vnd.android.package-archive";}catch(Exception e){return null;}}
	@Override public Cursor query(Uri uri,String[] projection,String selection,String[] args,String sort){
		// Payload rows report the size recorded in Payload.Item.bytes, not the size of the file on
		// disk.
		try{MatrixCursor c=new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE});if(online(uri))c.addRow(new Object[]{"shjhl-complete-update.apk",onlineFile(uri).length()});else{Payload.Item item=Payload.byId(id(uri));c.addRow(new Object[]{item.id+".apk",item.bytes});}return c;}catch(Exception e){return null;}
	}
	@Override public ParcelFileDescriptor openFile(Uri uri,String mode)throws java.io.FileNotFoundException{
		if(!"r".equals(mode))throw new java.io.FileNotFoundException("READ_ONLY");
		try{return ParcelFileDescriptor.open(online(uri)?onlineFile(uri):InstallerFiles.verifiedApk(getContext(),id(uri)),ParcelFileDescriptor.MODE_READ_ONLY);}catch(Exception e){throw new java.io.FileNotFoundException("APK_UNAVAILABLE");}
	}
	@Override public Uri insert(Uri uri,ContentValues values){throw new UnsupportedOperationException();}
	@Override public int update(Uri uri,ContentValues values,String selection,String[] args){throw new UnsupportedOperationException();}
	@Override public int delete(Uri uri,String selection,String[] args){throw new UnsupportedOperationException();}
}
