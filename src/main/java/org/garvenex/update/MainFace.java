/*
 * Swing window that applies the update package updateDownload/laborupdatepackage.zip found under
 * the working directory. The start button runs a background thread that calls operateFile.
 * operateFile unzips the package with AntZip, reads the installed version from
 * nowversion.properties, parses version-update.xml in the unpacked folder, and passes its remove,
 * copy and SQL instructions to updateStartup. If that succeeds, the thread animates the progress
 * bar, deletes the unpacked folder and writes the package version back to nowversion.properties,
 * which jbInit reads for the window title. runProc is a separate helper that redirects System.out
 * to a log file and shows a batch script's output on the progress bar.
 */
package org.garvenex.update;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MainFace extends JFrame {

    JPanel pnlContentPane;

    JButton submitbtn;

    JButton closebtn;

    BorderLayout borderLayout1 = new BorderLayout();

    JProgressBar progress;

    JLabel label1;

    JLabel label2;

    JLabel label3;

    /**
     * Assigned at the end of operateFile; when it is non-empty, the button thread writes it to
     * nowversion.properties.
     */
    String updatepackageversion = "";
    
    /**
     * Shown in the window title; it is empty when the properties file or its version key is
     * missing.
     */
    String nowversion="";

    /* 构造方法 */
    public MainFace() {
        
        super();
        // 这句是JFrame自带的方法，对窗体关闭状态进行设置
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);

        try {
            jbInit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Strips a leading "/" from user.dir and appends a separator, then deletes any old log. It
     * redirects System.out to that log for the rest of the process before running
     * autoSetupDatabase.bat.
     */
    private static void runProc(JProgressBar progress){
        try{
        	String path = System.getProperty("user.dir");
        	if(path.startsWith("/")){
        		path=path.substring(1);	
        	}
        	if(!path.endsWith(File.separator)){
        		path+=File.separator;
        	}
        	
        	String batPath=new File(path+"autoSetupDatabase.bat").toString();
        	File logfile=new File(path+"laorupdatelog.log");
        	if(logfile.exists()){
        		logfile.delete();
        	}
        	System.setOut(new PrintStream(new FileOutputStream(logfile)));
            if(new File("autoSetupDatabase.bat").exists()){
            	Process proc = Runtime.getRuntime().exec(batPath);
            	proc.getOutputStream();
                BufferedReader inStr = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String ls_1 = "";
                // readLine blocks until the script writes a line or closes its output, so this
                // loop normally ends when the script exits.
                while((ls_1=inStr.readLine())!=null){
                	progress.setString("更新数据库："+ls_1);
                	System.out.println(ls_1);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            System.out.println("有错误");
        }
    }

    private void deleteUnzipSrcDir(){
    	String path = System.getProperty("user.dir");
    	
        //operateFile解压到更新包旁边的目录
        File resultdir = new File(path, "updateDownload"+File.separator+"laborupdatepackage");
        if (resultdir.exists() && resultdir.isDirectory()){
        	FileCopy.delFolder(resultdir.getPath());
        }
    }
    
    /* 以下是自定义的初始化方法 */
    private void jbInit() throws Exception {
        Properties p=new Properties();
        try {
			FileReader in=new FileReader(new File("nowversion.properties"));
			p.load(in);
			in.close();
			nowversion=p.getProperty("version","");
		} catch (Exception e1) {
			nowversion="";
		}
        
        pnlContentPane = (JPanel) this.getContentPane();
        //使用绝对布局，各组件通过setBounds定位
        pnlContentPane.setLayout(null);

        submitbtn = new JButton();
        submitbtn.setText("开始更新");

        closebtn = new JButton();
        closebtn.setText(" 关  闭 ");

        // Range 1 to 100, so the button thread's 100 single steps reach the maximum; JProgressBar
        // clamps any value beyond it.
        progress = new JProgressBar(JProgressBar.HORIZONTAL, 1,100);
        //如果想在进度条上显示文字的话可以加如下设定
        progress.setStringPainted(true);
        progress.setString("请先关闭系统，单击开始更新按钮，准备更新......");
        progress.setBackground(Color.white);
        
        label1 = new JLabel();
        label1.setText("电话：000-00000000");

        label2 = new JLabel();
        label2.setText("地址：示例市示例区示例路1号");

        label3 = new JLabel();
        label3.setText("版权所有：示例软件有限公司");

        progress.setBounds(new Rectangle(30, 21, 350, 27));
        submitbtn.setBounds(new Rectangle(90, 65, 90, 27));
        closebtn.setBounds(new Rectangle(230, 65, 90, 27));

        label1.setBounds(new Rectangle(30, 109, 350, 27));
        label2.setBounds(new Rectangle(30, 129, 350, 27));
        label3.setBounds(new Rectangle(30, 149, 350, 27));

        //新加事件监听器
        closebtn.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                System.exit(0);
            }
        });

        // 新加事件监听器
        submitbtn.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                // The work runs off the event thread so the window keeps repainting; the button is
                // never re-enabled, whatever operateFile returns.
                Thread thread = new Thread(){
                    @Override
                    public void run(){
                        submitbtn.setEnabled(false);
                        
                        if(!operateFile(progress)){
                        	return;
                        }

                        try{
                            progress.setString("正在更新系统......");
                            //逐步推进进度条
                            for(int i = 0; i<100; i++){
                                // Pure animation after the real work is done: 100 steps of 30 ms,
                                // about three seconds.
                                Thread.sleep(30);
                                progress.setValue(progress.getValue() + 1);
                            }
                            progress.setString("系统更新完成,请重启系统...");
                            
                            deleteUnzipSrcDir();	
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        
                        // Reached only after operateFile returned true; store rewrites the file
                        // with just the version key.
                        if(updatepackageversion.length()>0){
                        	Properties p=new Properties();
                        	try {
								p.setProperty("version", updatepackageversion);
								FileWriter out=new FileWriter(new File("nowversion.properties"));
								p.store(out, "");
								out.close();
							} catch (FileNotFoundException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
                        }
                    }
                };
                thread.start();
            }
        });

        pnlContentPane.add(progress, 0);
        pnlContentPane.add(submitbtn, 1);
        pnlContentPane.add(closebtn, 2);
        pnlContentPane.add(label1, 3);
        pnlContentPane.add(label2, 4);
        pnlContentPane.add(label3, 5);
        
        this.setSize(new Dimension(410, 210));
        this.setTitle("e企通更新客户端:"+nowversion);
    }

    /**
     * Returns true only after the unzip, the version check and the updateStartup steps have run;
     * each failure writes a reason to progress and returns false. Files removed before a later
     * failure stay removed.
     */
    public boolean operateFile(JProgressBar progress){
    	
		String path = System.getProperty("user.dir");
		System.out.println("current path:"+path);
		File eqitongPath = new File(path);//获取e企通安装的路径，更新包假定放在该目录的updateDownload子目录下
		
		File updateDownloadDir=new File(eqitongPath,"updateDownload");
		File updatepackageFile = new File(updateDownloadDir,"laborupdatepackage.zip");
		
		//判断更新包是否存在，如果存在则进行更新操作，否则，不做任务操作
		if(!updatepackageFile.exists()){
			progress.setString("没有要更新的更新包，无法更新");
			return false;
		}
		
		AntZip antzip=new AntZip();
		System.out.println(updatepackageFile.getPath());
		//先进行解压操作
		if(!antzip.unZip(updatepackageFile.getPath(), progress)){
			progress.setString("压缩包解压失败，无法更新");
			return false;
		}
		System.out.println("解压完成");
		
		// remove and copy act on the parent of the working directory, not on the working directory
		// itself.
		File syspath=new File(path).getParentFile();//程序运行的根目录
		File sourceFile=new File(updateDownloadDir,"laborupdatepackage");//解压后的目录
		
		// The file's value replaces this default; a missing file or a missing version key stops
		// the update instead of falling back to it.
		String nowversion="1.0.0";
		
		Properties p=new Properties();
    	try {
			FileReader in=new FileReader(new File("nowversion.properties"));
			p.load(in);
			in.close();
			nowversion=p.getProperty("version");
			if(nowversion==null){
				progress.setString("在系统版本信息文件中未找到版本信息，无法更新系统");
				return false;
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			progress.setString("系统版本信息文件未找到，无法更新系统");
			return false;
		} catch (IOException e1) {
			e1.printStackTrace();
			progress.setString("系统版本信息文件读取错误，无法更新系统");
			return false;
		}
		
		SAXReader reader = new SAXReader();
		
		String version="";
		try {
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc=reader.read(new File(sourceFile,"version-update.xml"));
			Element root=doc.getRootElement();
			
			// A missing version attribute leaves version empty, and updateStartup.isNewer decides
			// with that value.
			Attribute att=root.attribute("version");
			if(att!=null){
				version=att.getText();
			}

			// If the package is not reported as newer, the unpacked folder is removed and nothing
			// is applied.
			if(!updateStartup.isNewer(version,nowversion)){
				progress.setString("当前系统已是最新包，无需更新！");
				deleteUnzipSrcDir();	
				return false;
			}
			
			//解析文件更新的标签
			Element filesElement=root.element("files");
			if(filesElement!=null){
				// Removal runs before copying; only copyOp returns a flag that can stop the update
				// here.
				Element removeElement=filesElement.element("remove");
				if(removeElement!=null){
					updateStartup.removeOp(removeElement, syspath);
				}

				Element copyElement=filesElement.element("copy");
				if(copyElement!=null){
					boolean flag=updateStartup.copyOp(copyElement, syspath,sourceFile);
					if(!flag){
						progress.setString("更新文件时出错，更新失败");
						return false;	
					}	
				}
				
			}
			
			//解析要执行的SQL语句
			Element sqlElement=root.element("sqls");
			if(sqlElement!=null){
				//获取要执行的SQL语句
				List<Element> els=sqlElement.elements("sql");
				List<String> sqls=new ArrayList<String>();
				if(els!=null){
					for(Element el1:els){
						String elstr=el1.getText();
						
						// Blank sql elements are skipped, but non-blank text is passed on
						// untrimmed.
						if(elstr!=null && elstr.trim().length()>0){
							sqls.add(elstr);
						}
					}
				}
				
				//获取要执行的文件中的SQL语句
				els=sqlElement.elements("file");
				List<String> files=new ArrayList<String>();
				if(els!=null){
					for(Element el2:els){
						// dom4j's attributeValue returns null when path is absent, and that null
						// is added to the list as well.
						String sqlfile=el2.attributeValue("path");
						
						files.add(sqlfile);
					}
				}
				updateStartup.sqlOp(sqls, files,sourceFile);
			}

		} catch (Exception e) {
			// Any exception from parsing or from an updateStartup step lands here and ends the
			// update with false.
			e.printStackTrace();
			progress.setString("解析更新包配置文件时出错,更新失败");
			return false;
		}
		
		// Recorded only on success, so the button thread saves the new version just when every
		// step above went through.
		this.updatepackageversion=version;
		
		return true;
    }

    public static void main(String[] args) {
        new MainFace().setVisible(true);
    }
}
