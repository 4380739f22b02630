/*
 * Reads an INI-style configuration file to set up the shared GlobalData logger and to collect the
 * HSM device list, timeouts, pool size and key index. loadConfig must run before the getters
 * return loaded values. It first attaches a file handler and level to the logger. It then starts a
 * daemon LogSizeCtrl thread that rotates the log file by size, and then reads the device sections
 * and the remaining settings. Every getValue call reopens and rescans the file. The static handler
 * and thread fields are shared by all instances, so each load takes over the log setup from the
 * one before.
 */
package com.quatetix.hsm.global;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * 设备参数类
 * @ClassName DeviceInfo
 * <p>
 */
public class DeviceInfo {
	/**
	 * Holds the same Logger object as GlobalData.log, so handlers and levels set here affect every
	 * user of that logger.
	 */
	private Logger log = GlobalData.log;
	// The file handler and the size-control thread that the last loadConfig put on the shared log
	private static FileHandler logHandler = null;
	private static Thread logCtrlThread = null;
	private int serviceMode;
	private int errorLogLevel;
	private String errorLogFile;
	private int errorLogMaxSize;
	private int errorLogFileCount;
	private int connectTimeout;
	private int serviceTimeout;
	private int connectPoolSize;
	/**
	 * Stays 0 unless the config gives a number from 0 to 50.
	 */
	private int keyIndex = 0;

	public int getKeyIndex() {
		return keyIndex;
	}

	/**
	 * Each loadConfig appends one entry per HSM section that has an ip. The list is not emptied
	 * first.
	 */
	private ArrayList<ServerInfo> server = new ArrayList<ServerInfo>();

	public int getConnectPoolSize() {
		return connectPoolSize;
	}

	public void setConnectPoolSize(int connectPoolSize) {
		this.connectPoolSize = connectPoolSize;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnetTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public String getErrorLogFile() {
		return errorLogFile;
	}

	public void setErrorLogFile(String errorLogFile) {
		this.errorLogFile = errorLogFile;
	}

	public int getErrorLogLevel() {
		return errorLogLevel;
	}

	public void setErrorLogLevel(int errorLogLevel) {
		this.errorLogLevel = errorLogLevel;
	}

	public int getErrorLogMaxSize() {
		return errorLogMaxSize;
	}

	public void setErrorLogMaxSize(int errorLogMaxSize) {
		this.errorLogMaxSize = errorLogMaxSize;
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	public ArrayList getServer() {
		return server;
	}

	public void setServer(ArrayList<ServerInfo> server) {
		this.server= server;
	}

	public int getServiceMode() {
		return serviceMode;
	}

	public void setServiceMode(int serviceMode) {
		this.serviceMode = serviceMode;
	}

	public int getServiceTimeout() {
		return serviceTimeout;
	}

	public void setServiceTimeout(int serviceTimeout) {
		this.serviceTimeout = serviceTimeout;
	}

	/**
	 * 加载资源参数核对设备参数
	 * @param filePath
	 * @return boolean
	 */
	public boolean loadConfig(String filePath) {

		//获取ErrorLog，logfile段的值判断参数是否存在
		String item  = "ErrorLog";
		String key = "logfile";
		String tmp = getValue(filePath, item, key);
		// A new load replaces the file handler and the size-control thread of the last one, so the
		// log file is free for the handler opened below.
		if (logHandler != null) {
			log.removeHandler(logHandler);
			logHandler.close();
			logHandler = null;
		}
		if (logCtrlThread != null) {
			// The old thread is not waited on. Its interrupt flag stays set, so if it is copying a
			// file it finishes that pass and then exits at its next sleep.
			logCtrlThread.interrupt();
		}
		//检查logfile参数是否为空
		String logPath = GlobalData.LOG_DEFAULT_NAME;
		if (tmp == null) {
			errorLogFile = GlobalData.LOG_DEFAULT_NAME;
			log = GlobalData.log;

			// mkdir creates only the last folder and its result is ignored. If the folder cannot
			// exist, the FileHandler open below fails and is caught.
			File file = new File(GlobalData.LOG_DEFAULT_DIR + "/SwxaLog");
			file.mkdir();
			FileHandler fh = null;
			try {
				//获取资源参数地址写入日志文件
				fh = new FileHandler(GlobalData.LOG_DEFAULT_DIR + "/SwxaLog/" + errorLogFile, true);
			} catch (SecurityException e) {
			} catch (IOException e) {
			}
			//错误日志及错误处理类型
			// A log file that cannot be opened leaves the log without a file handler.
			if (fh != null) {
				fh.setFormatter(new SimpleFormatter());
				log.addHandler(fh);
				logHandler = fh;
			}
			// Logged before the level is read from the config, so it is filtered by whatever level
			// the logger had until now.
			log.log(Level.INFO, "[ErrorLog] : logfile default");
			logPath = GlobalData.LOG_DEFAULT_DIR + "/SwxaLog/" + errorLogFile;
		} else {
			errorLogFile = tmp;
			log = GlobalData.log;

			// A relative logfile goes into SwxaLog next to the config file. For example, config
			// /opt/app/swsds.ini with logfile err.log gives /opt/app/SwxaLog/err.log, while
			// /var/log/err.log is used as it stands.
			File file = new File(getParentPath(filePath) + "/SwxaLog");
			file.mkdir();
			//获取资源参数地址写入日志文件
			FileHandler fh = null;
			try {
				if (isFullPath(errorLogFile)) {
					//绝对路径
					logPath = errorLogFile;
					fh = new FileHandler(errorLogFile, true);
				} else {
					//相对路径
					logPath = getParentPath(filePath) + "/SwxaLog/" + errorLogFile;
					fh = new FileHandler(getParentPath(filePath) + "/SwxaLog/" + errorLogFile, true);
				}
			} catch (SecurityException e) {
			} catch (IOException e) {
			}
			if (fh != null) {
				fh.setFormatter(new SimpleFormatter());
				log.addHandler(fh);
				logHandler = fh;
			}
		}
		//获取资源参数地址写入日志等级
		key = "level";
		tmp = getValue(filePath, item, key);
		//校验日志等级设置是否合法
		if (tmp == null) {
			errorLogLevel = GlobalData.LOG_DEFAULT_LEVEL;
			// toLevel returns null for numbers outside 0 to 8. Logger.setLevel(null) makes the
			// logger inherit its parent's level, so level=9 gives the parent's level.
			log.setLevel(toLevel(errorLogLevel));
			log.log(Level.INFO, "[ErrorLog] : level default");
		} else {
			try {
				errorLogLevel = Integer.parseInt(tmp);
			} catch (Exception e) {
				log.log(Level.SEVERE, "[ErrorLog] : level isn't number");
				return false;
			}
			log.setLevel(toLevel(errorLogLevel));
		}
		//获取资源参数地址写入日志最大值
		key = "maxsize";
		tmp = getValue(filePath, item, key);
		//校验参数只能是小于下面默认值
		if (tmp == null) {
			errorLogMaxSize = GlobalData.LOG_DEFAULT_MAXSIZE;
			log.log(Level.INFO, "[ErrorLog] : maxsize default");
		} else {
			try {
				errorLogMaxSize = Integer.parseInt(tmp);
				// Values above the default are capped, but there is no lower bound. A maxsize of 0
				// makes any non-empty log rotate at every check.
				if (errorLogMaxSize > GlobalData.LOG_DEFAULT_MAXSIZE) {
					errorLogMaxSize = GlobalData.LOG_DEFAULT_MAXSIZE;
					log.log(Level.INFO, "[ErrorLog] : maxsize too big");
				}
				log.log(Level.INFO, "[ErrorLog] : maxsize default");
			} catch (Exception e) {
				log.log(Level.SEVERE, "[ErrorLog] : maxsize isn't number");
				return false;
			}
		}
		//获取资源参数地址写入日志文件个数
		key = "filecount";
		tmp = getValue(filePath, item, key);
		if (tmp == null) {
			errorLogFileCount = GlobalData.LOG_DEFAULT_FILECOUNT;
			log.log(Level.INFO, "[ErrorLog] : filecount default");
		} else {
			try {
				errorLogFileCount = Integer.parseInt(tmp);
			} catch (Exception e) {
				log.log(Level.SEVERE, "[ErrorLog] : filecount isn't number");
				return false;
			}
		}
		//开启线程控制日志文件大小
		LogSizeCtrl logCtrl = new LogSizeCtrl(logPath, errorLogMaxSize * 1024 * 1024, errorLogFileCount);
		Thread tLogCtrl = new Thread(logCtrl);
		// A daemon, so it does not keep the JVM alive; the next loadConfig interrupts it.
		tLogCtrl.setDaemon(true);
		tLogCtrl.start();
		logCtrlThread = tLogCtrl;
		//获取资源参数地址写入设备信息
		for (int i = 1; i <= GlobalData.MAX_HSM_COUNT; i++) {
			item = "HSM" + i;
			key = "ip";
			//检查配置文件中设备是否有ip地址
			tmp = getValue(filePath, item, key);
			if (tmp == null) {
				log.log(Level.INFO, "[" + item + "] : ip not found");
				continue;
			}
			String sServerAddr = tmp;
			key = "passwd";
			//检查配置文件中设备是否有连接密码
			tmp = getValue(filePath, item, key);
			if (tmp == null) {
				log.log(Level.INFO, "[" + item + "] : passwd default");
				tmp = GlobalData.DEFALUT_CONN_PASSWORD;
			}
			String sConnectPwd = tmp;
			key = "port";
			//检查配置文件中设备是否有连接端口
			tmp = getValue(filePath, item, key);
			int nServerPort;
			if (tmp == null) {
				log.log(Level.INFO, "[" + item + "] : port default");
				nServerPort = GlobalData.DEFAULT_CONN_PORT;
			} else {
				try {
					nServerPort = Integer.parseInt(tmp);
				} catch (Exception e) {
					log.log(Level.SEVERE, "[" + item + "] : port isn't number");
					continue;
				}
			}
			//获取服务设备信息存放到serverInfo
			ServerInfo serverInfo = new ServerInfo();

			serverInfo.setsServerAddr(sServerAddr);
			serverInfo.setsConnectPwd(sConnectPwd);
			serverInfo.setnServerPort(nServerPort);
			server.add(serverInfo);
		}
		item = "Timeout";
		key = "connect";
		//检查配置文件是否配置连接时长、服务时长等参数
		tmp = getValue(filePath, item, key);
		if (tmp == null) {
			log.log(Level.INFO, "[Timeout] : connect default");
			connectTimeout = GlobalData.DEFAULT_CONNECT_TIMEOUT;
		} else {
			int t = -1;
			try {
				t = Integer.parseInt(tmp);
			} catch (Exception e) {
				log.log(Level.SEVERE, "[Timeout] : connect isn't number");
				return false;
			}
			connectTimeout = t;
		}
		key = "service";
		tmp = getValue(filePath, item, key);
		if (tmp == null) {
			log.log(Level.INFO, "[Timeout] : service default");
			serviceTimeout = GlobalData.DEFAULT_SERVICE_TIMEOUT;
		} else {
			int t = -1;
			try {
				t = Integer.parseInt(tmp);
			} catch (Exception e) {
				log.log(Level.SEVERE, "[Timeout] : service isn't number");
				return false;
			}
			serviceTimeout = t;
		}

		item = "ConnectionPool";
		key = "poolsize";
		tmp = getValue(filePath, item, key);
		if (tmp == null) {
			log.log(Level.INFO, "[ConnectionPool] : poolsize default");
			connectPoolSize = GlobalData.DEFAULT_CONNECT_POOLSIZE;
		} else {
			int t = -1;
			try {
				t = Integer.parseInt(tmp);
			} catch (Exception e) {
				log.log(Level.SEVERE, "[ConnectionPool] : poolsize isn't number");
				return false;
			}
			connectPoolSize = t;
		}

		item = "KeyIndex";
		key = "keyindex";
		tmp = getValue(filePath, item, key);
		if (tmp == null) {
			log.log(Level.INFO, "[KeyIndex] : keyindex default");
			this.keyIndex =  0;
		} else {
			int t = -1;
			try {
				t = Integer.parseInt(tmp);
			} catch (Exception e) {
				log.log(Level.SEVERE, "[KeyIndex] : keyindex isn't number");
				return false;
			}
			// An out-of-range keyindex falls back to 0 and the load continues. The logged value is
			// the reset 0.
			if (t > 50 || t < 0) {
				this.keyIndex = 0;
				log.log(Level.SEVERE, "[KeyIndex] : keyindex[" + keyIndex + "] isn't error");
			} else {
				this.keyIndex = t;
			}
		}

		return true;
	}

	/**
	 * Writes nothing and always reports false.
	 */
	public boolean saveConfig() {
		return false;
	}

	/**
	 * 获取配置文件中值
	 * @param filePath 文件绝对路径
	 * @param item 段名称
	 * @param key 参数名称
	 * @return String
	 */
	private String getValue(String filePath, String item, String key) {
		//查找key，对应的值
		String value = null;
		// Section headers match when the line contains "[name]" anywhere. Keys match on the first
		// line after that header whose text contains the key anywhere, so a value holding the
		// key's text can also match.
		item = "[" + item + "]";
		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
			boolean bItem = false;
			String line;
			while ((line = br.readLine()) != null) {
				// Only a '#' in the first column marks a comment, so indented '#' lines are read
				// as data.
				if (line.isEmpty() || line.charAt(0) == '#') {
					continue;
				}
				// Section and key names match in any case; the value keeps its case.
				String lowerLine = line.toLowerCase();
				if (lowerLine.contains(item.toLowerCase())) {
					bItem = true;
					continue;
				}
				if (bItem && lowerLine.contains(key.toLowerCase())) {
					value = line.substring(line.indexOf("=") + 1);
					value = value.trim();
					break;
				}
				if (bItem && line.contains("[")) {
					break;
				}
			}
			br.close();
		} catch (FileNotFoundException e) {
			// With a missing file every key comes back null. loadConfig then fills in defaults for
			// all settings, logs this error once per key and still returns true.
			log.log(Level.SEVERE, "ConfigFileNotFound : " + filePath);
			return null;
		} catch (IOException e) {
			log.log(Level.SEVERE, "IOException");
			return null;
		}
		return value;
	}


	/**
	 * 将Log等级不同定义不同日志登记
	 * @param n 日志等级
	 * @return Level
	 */
	private Level toLevel(int n) {
		Level level = null;
		switch (n) {
		case 0:
			//空级别，用于设置级别的级别，以允许或禁止所有消息。
			level = Level.OFF;
			break;			
		case 1:
			//服务器或硬件故障
			level = Level.SEVERE;
			break;
		case 2:
			//潜在问题、警告、冗余或其他要注意的问题。
			level = Level.WARNING;
			break;
		case 3:
			//重要运行时事件（例如，启动或关闭）
			level = Level.INFO;
			break;
		case 4:
			//有关系统状态的静态信息。配置级别通常用于静态配置问题，如“正在使用高色显示模式”。
			level = Level.CONFIG;
			break;
		case 5:
			//跟踪信息。
			level = Level.FINE;
			break;
		case 6:
			//更详细的跟踪信息。
			level = Level.FINER;
			break;
		case 7:
			//非常详细的跟踪信息。
			level = Level.FINEST;
			break;
		case 8:
			//能被记录的所有消息，未来将扩展。
			level = Level.ALL;
			break;
		}
		return level;
	}

	/**
	 * For a bare name such as "swsds.ini" read with working folder /opt, this returns "/opt".
	 */
	private String getParentPath(String filePath) {
		// Absolute, so a bare file name has the working folder as its parent.
		File f = new File(filePath).getAbsoluteFile();
		return f.getParent();
	}

	/**
	 * Assumes a one-letter drive. "C:\x" leaves ":\x" after the first character and counts as
	 * absolute, while "logs/err.log" is relative.
	 */
	private boolean isFullPath(String filePath) {

		// Absolute means a leading '/' or a drive form such as "C:\" or "C:/".
		if (filePath.startsWith("/")) {
			return true;
		}
		String tmp = filePath.substring(1);
		if (tmp.startsWith(":\\")) {
			return true;
		}
		if (tmp.startsWith(":/")) {
			return true;
		}
		return false;
	}

	/**
	 * Rotates the log when it grows past size bytes. It keeps backups named after the path up to
	 * its last dot, followed by a number from 1 to count.
	 */
	class LogSizeCtrl implements Runnable {
		private String path;
		private int size;
		private int count;

		public LogSizeCtrl(String path, int size, int count) {
			this.path = path;
			this.size = size;
			this.count = count;
		}

		/**
		 * 定期检查日志大小，超过上限时轮转日志文件
		 */
		public void run() {
			File file = null;
			while (true) {
				try {
					// Checks every 6 seconds; an interrupt ends the thread.
					Thread.sleep(6000);
				} catch (InterruptedException e) {
					log.log(Level.SEVERE, "LogSizeCtrl  run() sleep error ");
					return;
				}
				file = new File(path);
				// length() is 0 for a missing file, so a missing log never rotates.
				long len = file.length();
				if (len > size) {
					String tPath = path.substring(0, path.lastIndexOf(".") + 1);
					// Searches down from count-1 for the highest backup that exists, then shifts
					// each one up by one number. For example, with count 3 and backups .1 and .2
					// present, i is 2, .2 becomes .3 and .1 becomes .2, and the live log is then
					// copied to .1. With count 1 or less, no renaming happens and .1 is
					// overwritten each time.
					int i = count - 1;
					while (i > 0) {
						boolean flag = new File(tPath + i).exists();
						if (flag)
							break;
						i--;
					}
					for (int j = i; j > 0; j--)
						(new File(tPath + j)).renameTo(new File(tPath + (j + 1)));
					try (FileOutputStream fos1 = new FileOutputStream(tPath + 1);
							FileInputStream fis = new FileInputStream(file)) {
						int pos = 0;
						byte[] buffer = new byte[4096];
						// The whole log is copied into backup .1.
						pos = fis.available();
						int len1 = 0;
						while (pos > 0) {
							len1 = fis.read(buffer);
							fos1.write(buffer, 0, len1);
							pos -= len1;
						}
						fos1.flush();
						fos1.close();
						fis.close();
						fos1.close();
						// Opening without append empties the live log in place. The FileHandler's
						// own stream is not reopened.
						FileOutputStream fos = new FileOutputStream(file, false);
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				file = null;
			}
		}
	}
}
