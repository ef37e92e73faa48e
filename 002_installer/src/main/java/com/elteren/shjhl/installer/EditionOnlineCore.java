/*
 * Downloads a complete installer APK described by a JSON manifest, in chunks, with each chunk and
 * the whole file checked by SHA-256. latest() fetches the latest pointer, parses it into a
 * validated Plan, then fetches that version's release manifest and requires identical bytes.
 * download() fetches the chunks in order into a .pending file, hashing as it goes, and renames it
 * to the version-and-hash name built by file(). fetch() accepts only URLs that url() allows,
 * refuses redirects and compressed bodies, and stops at a byte limit or a deadline shared across
 * calls. Failures surface through UpdateCore.check with short codes.
 */
package com.elteren.shjhl.installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class EditionOnlineCore{
	/**
	 * 256L << 20 is 268,435,456 bytes, the largest APK a Plan may declare.
	 */
	static final long MAX_APK=256L<<20;
	static final String LATEST="https://downloads.example/editions/latest.json";
	static final class Plan{final long version,bytes;final String name,sha256,notes;final UpdateCore.Chunk[]chunks;Plan(long version,String name,long bytes,String sha256,String notes,UpdateCore.Chunk[]chunks){this.version=version;this.name=name;this.bytes=bytes;this.sha256=sha256;this.notes=notes;this.chunks=chunks;}
		/**
		 * Chunks must appear in index order and be contiguous: each offset equals the sum of the
		 * earlier sizes. For example, sizes 4 and 3 need offsets 0 and 4, and their total of 7
		 * must equal bytes. Each chunk URL must be exactly the binary path built from that chunk's
		 * own hash, so a manifest cannot point a chunk anywhere else.
		 */
		void validate()throws Exception{UpdateCore.check(version>0&&version<=Integer.MAX_VALUE&&name!=null&&name.length()<=120&&bytes>0&&bytes<=MAX_APK&&sha256!=null&&sha256.matches("[a-f0-9]{64}")&&notes!=null&&notes.length()<=2000&&chunks!=null&&chunks.length>0&&chunks.length<=33,"EDITION_MANIFEST");long expected=0;for(int i=0;i<chunks.length;i++){UpdateCore.Chunk c=chunks[i];UpdateCore.check(c!=null&&c.index==i&&c.offset==expected&&c.bytes>0&&c.bytes<=UpdateCore.MAX_CHUNK&&c.sha256!=null&&c.sha256.matches("[a-f0-9]{64}")&&("https://downloads.example/chunks/binary/"+c.sha256+".bin").equals(c.url),"EDITION_CHUNK");expected+=c.bytes;}UpdateCore.check(expected==bytes,"EDITION_COVERAGE");}}
	/**
	 * The allowed URLs are the latest pointer, a release manifest whose version has 1 to 10 digits
	 * with no leading zero, and a chunk named by 64 lowercase hex characters.
	 */
	static boolean url(String value){return LATEST.equals(value)||value!=null&&(value.matches(Pattern.quote("https://downloads.example")+"/editions/releases/[1-9][0-9]{0,9}/manifest\\.json")||value.matches(Pattern.quote("https://downloads.example/chunks/binary/")+"[a-f0-9]{64}\\.bin"));}
	static String string(JSONObject o,String key)throws Exception{Object value=o.get(key);UpdateCore.check(value instanceof String,"EDITION_STRING");return(String)value;}
	/**
	 * The check is made on the double value, so negatives, fractions and values above
	 * UpdateCore.MAX_SAFE fail. For example, 3.0 passes and returns 3, while 3.5 fails.
	 */
	static long integer(JSONObject o,String key)throws Exception{Object v=o.get(key);UpdateCore.check(v instanceof Number,"EDITION_NUMBER");double d=((Number)v).doubleValue();UpdateCore.check(d>=0&&d<=UpdateCore.MAX_SAFE&&d==Math.floor(d),"EDITION_NUMBER");return((Number)v).longValue();}
	/**
	 * Each chunk must list exactly one URL, and its size is bounded by MAX_CHUNK before the int
	 * cast. The final validate() then enforces ordering, offsets, the URL shape and full coverage
	 * of the file.
	 */
	static Plan parse(byte[]data)throws Exception{JSONObject root=new JSONObject(UpdateCore.utf8(data));UpdateCore.check(integer(root,"schemaVersion")==1&&"licensed-complete-apk".equals(string(root,"channel")),"EDITION_CHANNEL");long version=integer(root,"versionCode");JSONObject file=root.getJSONObject("files").getJSONObject("installer");UpdateCore.check("apk".equals(string(file,"kind"))&&"binary".equals(string(file,"encoding")),"EDITION_KIND");JSONArray array=file.getJSONArray("chunks");UpdateCore.check(array.length()>0&&array.length()<=33,"EDITION_CHUNKS");UpdateCore.Chunk[]chunks=new UpdateCore.Chunk[array.length()];for(int i=0;i<chunks.length;i++){JSONObject o=array.getJSONObject(i);JSONArray urls=o.getJSONArray("urls");UpdateCore.check(urls.length()==1&&urls.get(0)instanceof String,"EDITION_URL");long bytes=integer(o,"bytes");UpdateCore.check(bytes<=UpdateCore.MAX_CHUNK,"EDITION_CHUNK_SIZE");chunks[i]=new UpdateCore.Chunk((int)integer(o,"index"),integer(o,"offset"),(int)bytes,string(o,"sha256"),(String)urls.get(0));}Plan plan=new Plan(version,string(root,"versionName"),integer(file,"bytes"),string(file,"sha256"),string(root,"releaseNotes"),chunks);plan.validate();return plan;}
	/**
	 * The deadline is a System.nanoTime() value. It is checked before connecting and after every
	 * read. A missing Content-Length (-1) is allowed because the read loop still enforces max.
	 */
	static byte[]fetch(String raw,int max,long deadline)throws Exception{UpdateCore.check(url(raw)&&System.nanoTime()<deadline,"EDITION_FETCH");HttpURLConnection c=(HttpURLConnection)new URL(raw).openConnection();try{c.setRequestMethod("GET");c.setConnectTimeout(15000);c.setReadTimeout(30000);c.setInstanceFollowRedirects(false);c.setRequestProperty("Accept-Encoding","identity");c.setRequestProperty("Cache-Control","no-cache");UpdateCore.check(c.getResponseCode()==200,"EDITION_HTTP");String encoding=c.getHeaderField("Content-Encoding");UpdateCore.check(encoding==null||"identity".equalsIgnoreCase(encoding),"EDITION_ENCODING");long length=c.getContentLength();UpdateCore.check(length<0||length<=max,"EDITION_SIZE");try(InputStream in=c.getInputStream();java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream(Math.min(max,65536));){byte[]buffer=new byte[65536];for(int read;(read=in.read(buffer))!=-1;){UpdateCore.check(System.nanoTime()<deadline&&out.size()+read<=max,"EDITION_LIMIT");out.write(buffer,0,read);}return out.toByteArray();}}finally{c.disconnect();}}
	// The release manifest must be byte-identical to the latest pointer it was found through.
	static Plan latest()throws Exception{long deadline=System.nanoTime()+90L*1_000_000_000L;byte[]first=fetch(LATEST,131072,deadline);Plan plan=parse(first);byte[]second=fetch("https://downloads.example/editions/releases/"+plan.version+"/manifest.json",131072,deadline);UpdateCore.check(MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(first),MessageDigest.getInstance("SHA-256").digest(second)),"EDITION_PIN");return plan;}
	/**
	 * The canonical path must sit directly inside the directory's canonical path, so a symlink in
	 * place of the file makes the check fail with EDITION_SYMLINK.
	 */
	static File file(File directory,long version,String hash)throws Exception{UpdateCore.check(version>0&&version<=Integer.MAX_VALUE&&hash!=null&&hash.matches("[a-f0-9]{64}"),"EDITION_FILE");File file=new File(directory,"installer-update-"+version+"-"+hash+".apk");UpdateCore.check(file.getCanonicalPath().equals(directory.getCanonicalPath()+"/"+file.getName()),"EDITION_SYMLINK");return file;}
	/**
	 * A file that already matches is returned with no network use. A file that exists but does not
	 * match stops with EDITION_CONFLICT instead of being overwritten. The whole download shares a
	 * 20-minute deadline. The percentage uses integer division, so 3 MiB of a 12 MiB APK shows 25.
	 * The data is synced before the streaming digest and a re-read of the file are both compared
	 * to the plan hash, and only then is the file renamed. If anything fails, the finally block
	 * removes the partial .pending file.
	 */
	static File download(File directory,Plan plan,UpdateCore.Progress progress)throws Exception{plan.validate();File apk=file(directory,plan.version,plan.sha256);if(apk.isFile()&&apk.length()==plan.bytes&&UpdateCore.hash(apk).equals(plan.sha256))return apk;UpdateCore.check(!apk.exists(),"EDITION_CONFLICT");File pending=new File(apk.getPath()+".pending");UpdateCore.check(pending.getCanonicalPath().equals(directory.getCanonicalPath()+"/"+pending.getName()),"EDITION_SYMLINK");if(pending.exists())UpdateCore.check(pending.isFile()&&pending.delete(),"EDITION_TEMP");long deadline=System.nanoTime()+20L*60L*1_000_000_000L;MessageDigest digest=MessageDigest.getInstance("SHA-256");boolean ok=false;try{long downloaded=0;try(FileOutputStream out=new FileOutputStream(pending)){for(UpdateCore.Chunk chunk:plan.chunks){byte[]data=fetch(chunk.url,chunk.bytes,deadline);UpdateCore.check(data.length==chunk.bytes&&UpdateCore.hash(data).equals(chunk.sha256),"EDITION_CHUNK_HASH");out.write(data);digest.update(data);downloaded+=data.length;progress.show("完整版本下载："+downloaded*100/plan.bytes+"%（"+(chunk.index+1)+"/"+plan.chunks.length+"）");}out.getFD().sync();}UpdateCore.check(downloaded==plan.bytes&&UpdateCore.hex(digest.digest()).equals(plan.sha256)&&UpdateCore.hash(pending).equals(plan.sha256),"EDITION_APK_HASH");UpdateCore.check(!apk.exists()&&pending.renameTo(apk),"EDITION_RENAME");ok=true;return apk;}finally{if(!ok&&pending.isFile())pending.delete();}}
	private EditionOnlineCore(){}
}
