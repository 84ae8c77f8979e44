/*
 * Applies an update package to the project that contains the working directory. main looks for
 * updateDownload/laborupdatepackage.zip, unzips it with AntZip, reads the current version from
 * nowversion.properties and the package version from version-update.xml, and goes on only when
 * isNewer reports the package as newer. It then passes the files/remove element to removeOp and
 * the files/copy element to copyOp, both against the parent of the working directory. Both methods
 * resolve each path attribute against a base directory and skip any entry whose canonical path
 * leaves that base, as checked by isWithin.
 */
package org.garvenex.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.util.DeweyDecimal;
import org.apache.tools.ant.util.FileUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class updateStartup {
	/**
	 * 删除过期文件或文件夹
	 * @param root
	 * root是配置文件中files/remove标签元素
	 * syspath是要更新的项目目录
	 */
	public static void removeOp(Element root,File syspath){
		List<Element> dirList = root.elements("dir");
		List<Element> fileList = root.elements("file");
		if(fileList.size()>0){
			for(Element el:fileList){
				String path = el.attributeValue("path");
				// Missing or blank paths are skipped, and so is a path made only of a separator,
				// so the project root itself is never deleted.
				if(path==null||path.trim().length()<=0){continue;}
				if(path.equals("/")||path.equals("\\")){continue;}
				// Stripping a leading separator keeps the path relative to syspath; on Unix
				// "/lib/a.jar" becomes "lib/a.jar" and resolves to syspath/lib/a.jar.
				if(path.startsWith(File.separator))
				{
					path=path.substring(1);
				}
				File file = new File(syspath,path);
				// An entry such as "../other/x" resolves outside syspath, so it is skipped rather
				// than deleted.
				if(!isWithin(syspath,file)){continue;}
				
				// 找到文件并删除
				if(file!=null&&file.isFile()&&file.exists()){file.delete();}
			}
		}
		if(dirList.size()>0){
			for(Element el:dirList){
				
				//获得配置文件中要删除的文件夹的path值
				String path = el.attributeValue("path");
				if(path==null||path.trim().length()<=0){continue;}
				if(path.equals("/")||path.equals("\\")){continue;}
				if(path.startsWith(File.separator))
				{
					path=path.substring(1);
				}
				File file = new File(syspath,path);
				if(!isWithin(syspath,file)){continue;}
				
				// 找到文件夹并删除
				FileCopy.delFolder(file.getPath());
			}
		}
	}
	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. A separator is
	 * appended to the base so that a sibling such as /app2 does not match the base /app. The base
	 * itself counts as inside. An IOException returns false, so callers skip that entry.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * 更新包版本是否比当前版本新：版本号按数字逐段比较，如1.10.0比1.9.0新；
	 * 缺少version属性（空串）时视为不是新包
	 */
	public static boolean isNewer(String version,String nowversion){
		// The empty-string check comes before parsing, so a package without a version never
		// reaches DeweyDecimal; for example, "1.10.0" against "1.9.0" gives true because 10 > 9 in
		// the second segment.
		return version.length()>0&&new DeweyDecimal(version).isGreaterThan(new DeweyDecimal(nowversion));
	}
	//复制整个文件夹内容
	public static boolean copyFolder(String oldPath, String path,String newPath) {  
        boolean flag=true;  
        // oldPath and path are joined with no separator, so the caller must end oldPath with one;
        // the recursive call passes frontpath, which already ends with a separator.
        File folder = new File(oldPath+path);  
        String frontpath=folder.getPath();
        System.out.println("oldPath:"+oldPath);
        System.out.println("path:"+path);
        String[] names= folder.list();  
        File temp=null;
        if(!frontpath.endsWith(File.separator)){  
        	frontpath=frontpath+File.separator; 
        }  
        if(!newPath.endsWith(File.separator)){  
            newPath=newPath+File.separator;
        }     
        new File(newPath).mkdirs();//目标文件夹不存在时先建立
        // Each entry from list() is a single name, and subfolders are handled by the recursive
        // branch below.
        for(int i=0;i<names.length;i++){  
            // 如果文件夹中存在文件  
               temp = new File(frontpath+names[i]);     
               if(temp.isFile()){
                   String filepath=temp.getPath();
            	   System.out.println(filepath);
            	   System.out.println(frontpath); 
                  // This leaves the name relative to frontpath; with frontpath "/src/" and the
                  // file "/src/a.txt", filepath becomes "a.txt".
                  filepath=filepath.substring(frontpath.length());
                  //根据文件分隔符建立文件夹路径 
                  FileInputStream input = null;
                  FileOutputStream output = null;
                  try {  
                      input = new FileInputStream(temp);     
                      String requestfilepath=filepath;	
                       int index=requestfilepath.indexOf(File.separator);
                       System.out.println(index);
                       String savepath="";
                       // Each separator in filepath adds one segment to savepath, and the
                       // directory for that segment is created under newPath before the file is
                       // written.
                       while(index!=-1){           
 						  String str=requestfilepath.substring(0,index);
 						  System.out.println(str);
 						  savepath=savepath+File.separator+str;
 						  File dirfile=new File(newPath+savepath);
 						  if(!dirfile.exists())
 						  {
 							  System.out.println(dirfile.getPath());
 							  dirfile.mkdir();  
 						
 						  } 	
 						requestfilepath=requestfilepath.substring(index+1);
 						index=requestfilepath.indexOf(File.separator);
 						
                       }                                        
                    output = new FileOutputStream(new File(newPath +filepath));        
                       // Copies in 5120-byte chunks until read returns -1.
                       byte[] b = new byte[5120];     
                       int len;         
                      while ((len = input.read(b)) != -1) {     
                        output.write(b, 0, len);     
                     }     
                     output.flush();     
                     output.close();     
                     input.close();     
                 }     
                 catch (Exception e) {
                	 System.out.println("复制整个文件夹内容操作出错");    
                	 flag=false;
                     e.printStackTrace();  
                     FileUtils.close(input);//关闭出错前已打开的流
                     FileUtils.close(output);
                     // The first failing file stops this level of the copy and returns false.
                     return flag;
                 }    
             }  
             else if(temp.isDirectory()){//如果是子文件夹   
                 if(!newPath.endsWith(File.separator)){  
                     newPath=newPath+File.separator;
                 }  
                 // 子文件夹复制失败时本次也返回false
                 if(!copyFolder(frontpath, names[i], newPath + names[i])){flag=false;}     
             }
       }      
       // false here means a subfolder failed; a failing file at this level has already returned
       // false from the catch block.
       return flag;
   }
	
	/**
	 * 复制文件
	 * @param root 
	 * 		配置文件中files/copy标签元素
	 * @param syspath
	 * 		要更新的项目目录
	 * @param sourcepath
	 * 		文件来源路径
	 */
	public static boolean copyOp(Element root,File syspath,File sourcepath){
		//配置文件中将要拷贝的文件
		boolean flag=true;
		List<Element> dirList = root.elements("dir");
		List<Element> fileList = root.elements("file");
		
		if(dirList.size()>0){
			for(Element el:dirList){
				//配置文件要拷贝的文件夹
				String path = el.attributeValue("path");
				// Only a null path is skipped here. Unlike removeOp, blank paths are not filtered
				// before resolution.
				if(path==null){continue;}
				//更新包中的该文件夹
				File source = new File(sourcepath,path);
				//项目的该文件夹
				File directory = new File(syspath,path);
				// Both the package side and the project side must stay under their bases. The
				// target directory is created before Commons IO copies the source tree into it.
				if(!isWithin(sourcepath,source)||!isWithin(syspath,directory)){continue;}
				if(!directory.exists())
				{
					directory.mkdirs();
				}
				try {
					// 出错时继续复制其余的文件夹，最后返回false
					org.apache.commons.io.FileUtils.copyDirectory(source, directory);//复制文件夹
				} catch (IOException e) {
					// The failure is recorded, and the loop goes on with the remaining directories
					// and files.
					e.printStackTrace();
					flag=false;
				}
			}
		}
		
		if(fileList.size()>0){
			for(Element el:fileList){
				String path = el.attributeValue("path");
				//更新包中的该文件
				if(path==null){continue;}
				File temp = new File(sourcepath,path);
				// A file that is named in the configuration but absent from the package is skipped
				// silently and does not make the result false.
				if(temp==null||!temp.isFile()||!temp.exists()){
					continue;
				}
				//项目中的该文件
				File target = new File(syspath,path);
				if(!isWithin(sourcepath,temp)||!isWithin(syspath,target)){continue;}
				try {
					//如果目标文件夹不存在
					if(!target.getParentFile().exists()){target.getParentFile().mkdirs();}
					//复制文件
					FileUtils.getFileUtils().copyFile(temp, target);
				} catch (IOException e) {
					e.printStackTrace();
					flag=false;
				}
			}
		}
		// All entries are attempted; false means at least one copy threw an IOException.
		return flag;
	}
	public static void sqlOp(List<String> sqls ,List<String> files,File sourceFile) throws Exception{
		
		String driver = "org.postgresql.Driver";
	
		String url = "jdbc:postgresql://127.0.0.1/ofbiz1";
		String username = "DB_USERNAME";//用户名
	
		String password = "DB_PASSWORD";
		Connection conn = null;
	
		// Loads the PostgreSQL driver class before a connection is requested.
		Class.forName(driver);
		
		try {
			conn = DriverManager.getConnection(url, username, password);
			
			// Inline statements run first, in list order, and statements from files run
			// afterwards.
			for(String sql:sqls){
				
				if(sql==null||sql.trim().length()<=0){continue;}
				System.out.println(sql);
				PreparedStatement pstmt = conn.prepareStatement(sql);
				pstmt.execute();
			}
			for(String sqlfile:files){
				
				File file = new File(sourceFile,sqlfile);
				if(file==null||!file.exists()||!file.isFile()){continue;}
				String sql = readFile(file);
				if (sql==null) continue;
				// The file is split at every semicolon, so a semicolon inside a quoted literal
				// also ends a piece.
				String[] sqlstrs = sql.split(";");
				for(int i = 0;i<sqlstrs.length;i++){
					if(sqlstrs[i]==null){continue;}
					String ss = sqlstrs[i].replace(";","");
					System.out.println(ss);
					PreparedStatement pstmt = conn.prepareStatement(ss);
					pstmt.execute();
				}
			}
			conn.close();//关闭连接，同时释放其中的语句

		} catch (SQLException e) {
			e.printStackTrace();
			if (conn != null) {
				conn.close();
			}
			throw e;//出错时告知调用者，SQL未全部执行
		}
		
	}
	/**
	 * Any read error is printed and null is returned; sqlOp treats null as a file to skip.
	 */
	public static String readFile(File textFile) {
		String text = null;
		try {
			FileReader reader = new FileReader(textFile);
			text = FileUtils.readFully(reader);
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}
	public static void main(String args[]){
		// The project directory is the parent of the working directory, so the updater is expected
		// to run from a subfolder of the project.
		String path = System.getProperty("user.dir");
		//更新包下载路径
		String savepath=path+"/updateDownload";
		File downloadPath = new File(savepath);
		//更新包路径
		File updatepackageFile = new File(downloadPath+"/laborupdatepackage.zip"); 
		System.out.println(path);
		//如果不存在更新包，终止
		if(!updatepackageFile.exists())
		{
			System.out.println("未找到更新包，无法更新");
			
			return ;
		}
		AntZip antzip = new AntZip();
		System.out.println(updatepackageFile.getPath());
		// The code that follows reads from updateDownload/laborupdatepackage, so the archive is
		// expected to unpack into that folder.
		boolean flag = antzip.unZip(updatepackageFile.getPath(), null);
		//是否解压成功
		if(!flag){
			System.out.println("压缩包解压失败，无法更新");
			return ;
		}
		System.out.println("解压逞能");
		//项目
		String syspath = new File(path).getParent();
		//更新包下载到那个文件夹
		String sourcepath = savepath+"/laborupdatepackage";
		// This default is kept when nowversion.properties cannot be read. If the file exists but
		// has no version key, getProperty returns null instead.
		String nowversion = "1.0.0";
		Properties p = new Properties();
		try {
			// The file is resolved against the working directory, not against the project
			// directory.
			FileReader in = new FileReader(new File("nowversion.properties"));
			p.load(in);
			in.close();
			nowversion= p.getProperty("version");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		SAXReader reader = new SAXReader();
		try {
			String version = "";
			Document doc = reader.read(new File(sourcepath,"version-update.xml"));
			Element root = doc.getRootElement();
			Attribute att = root.attribute("version");
			if(att!=null){
				version = att.getText();
			}
			// A missing version attribute leaves version as "", so the update stops here.
			if(!isNewer(version,nowversion)){
				System.out.println("没有新的更新包，无需更新");
				return ;
			}
			Element filesElement = root.element("files");
			if(filesElement!=null){
				// Removal runs before copying, so a path that is listed in both ends up holding
				// the package's copy.
				Element removeElement = filesElement.element("remove");
				if(removeElement!=null){
					removeOp(removeElement,new File(syspath));
				}
				Element copyElement = filesElement.element("copy");
				if(copyElement!=null){
					boolean copied = copyOp(copyElement,new File(syspath),new File(sourcepath));
					// A copy failure is only reported; main still returns normally.
					if(!copied){
						System.out.println("文件更新失败");
					}
				}
				Element sqlElement = filesElement.element("sql");
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			System.out.println("解析更新包配置文件时出错了");
		}
	}
}
