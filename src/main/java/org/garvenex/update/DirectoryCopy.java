/*
 * Recursively copies a directory tree, or just one subdirectory of it, from a source path to a
 * destination path. copyDirectory makes both paths end in File.separator and creates the
 * destination and each segment of dirPath under it. It then lists the matching source directory,
 * hands each file to the shared FileCopy instance FC, and calls itself with an empty dirPath for
 * each subdirectory. A failing subdirectory or any exception makes it return false, and files
 * copied before that stay in place.
 */
package org.garvenex.update;

import java.io.File;

public class DirectoryCopy {

    /**
     * A single shared FileCopy used by every call, including the recursive ones.
     */
    public static FileCopy FC = new FileCopy();  
    
    /** 
     * function copyDirectoryThe to copy directory from a source directory to a destination directory,it is a 
     * recursion 
     * @param SrcDirectoryPath the source directory path that will be copied 
     * @param dirPath the sub directory path under the source directory, separated by "/", may be empty 
     * @param DesDirectoryPath the destination directory path that will be copied to 
     * @return boolean return true if it done copy 
    */  
    public static boolean copyDirectory(String SrcDirectoryPath,String dirPath, String DesDirectoryPath) {  
        try {  
         // Passing the path through File normalises separators and drops a trailing one, so the
         // suffix checks below add exactly one separator.
         SrcDirectoryPath=new File(SrcDirectoryPath).toString();  
            File file=new File(DesDirectoryPath);  
            DesDirectoryPath=file.toString();  
            // mkdir creates only one level, so the destination's parent is expected to exist
            // already.
            if(!file.exists()){
            	file.mkdir();
            }  
            
            if(!SrcDirectoryPath.endsWith(File.separator)){  
                SrcDirectoryPath=SrcDirectoryPath+File.separator;  
            }  
            if(!DesDirectoryPath.endsWith(File.separator)){  
                DesDirectoryPath=DesDirectoryPath+File.separator;  
            }  
            
            String path="";
            if(!dirPath.equals("")){
          	  // Trims one leading and one trailing slash, e.g. /a/b/ becomes a/b; when only a
          	  // single character remains, num is bumped to 1 so substring keeps it.
          	  if(dirPath.startsWith("/")){
          		  dirPath=dirPath.substring(1);
          	  }
          	  
          	  if(dirPath.endsWith("/")){
          		  int num=dirPath.length()-1;
          		  if(num==0)
          			  num=1;
          		  dirPath=dirPath.substring(0, num);
          	  }
          	  
          	  // Each non-empty segment extends path with the platform separator and is created
          	  // level by level, e.g. a/b creates Des/a then Des/a/b; empty segments from doubled
          	  // slashes are skipped.
          	  String dirs[]=dirPath.split("/");
          	  
          	  int size=dirs.length;
          	  if(size>0){
          		  for(int i=0;i<size;i++){
          			  if(!"".equals(dirs[i])){
          				  if(i==0){
          					  path+=dirs[i];	  
          				  }else{
          					  path+=File.separator+dirs[i]; 
          				  }
          				  
          				File newDir=new File(DesDirectoryPath+path);
          				if(!newDir.exists()){
          					newDir.mkdir();	  
          				}
          			  }
          		  }	  
          	  }
            }else{
          	  //dirPath的内容为空，则确保DesDirectoryPath目录本身存在
          	  String dd="";
          	  // DesDirectoryPath always ends with a separator at this point, so this branch drops
          	  // it before mkdir.
          	  if(DesDirectoryPath.endsWith(File.separator)){
          		  dd=DesDirectoryPath.substring(0, DesDirectoryPath.length()-1);
          	  }else{
          		  dd=DesDirectoryPath;
          	  }
             	  File newDir=new File(dd);
   				  if(!newDir.exists()){
   					newDir.mkdir();	  
   				}
            }
            
            File F=new File(SrcDirectoryPath+path);  
            // listFiles returns null if the selected source subdirectory is missing; reading
            // length then throws, and the catch turns that into false.
            File[] allFile=F.listFiles();  
            int totalNum=allFile.length;  
            String srcName="";  
            String desName="";  
            int currentFile = 0;  
            // From here on DesDirectoryPath points at the matching destination subdirectory, so
            // files land at the same relative place as in the source.
            if(!"".equals(path)){
            	DesDirectoryPath+=path+File.separator;	
            }  
            
            for(currentFile=0;currentFile<totalNum;currentFile++){  
            	if(!DesDirectoryPath.endsWith(File.separator)){
            		DesDirectoryPath+=File.separator;
            	}
                if(allFile[currentFile].isFile()){  
                    srcName=allFile[currentFile].toString();  
                    desName=DesDirectoryPath+allFile[currentFile].getName();  
                    FC.copyFile(srcName,desName);  
                }  
                else if (allFile[currentFile].isDirectory()){  
                    String srcdir=allFile[currentFile].getPath().toString();  
                    String desdir=DesDirectoryPath+allFile[currentFile].getName().toString();  
                    // An empty dirPath is passed because srcdir is already the full subdirectory;
                    // the call also creates desdir itself.
                    if(!copyDirectory(srcdir,"", desdir)){  
                        System.out.println("SubDirectory Copy Error!");  
                        return false;  
                    }  
                }  
                
            }  
        }catch (Exception e){  
            e.printStackTrace();
            return false;  
        }  
        return true;  
    }     
    
    public static void main(String[] args){  
        DirectoryCopy DC=new DirectoryCopy();  
        String SrcDir="E:/srcdir/1";  
        String DesDir="E:\\ddir";  
        if(DC.copyDirectory(SrcDir,"", DesDir)){  
            System.out.println("Directory Copy Successfully!");  
        }  
        else{  
            System.out.println("Directory Copy error!");  
        }  
    }  
}
