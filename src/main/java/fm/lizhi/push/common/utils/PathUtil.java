/*
 * Locates a configuration file by trying four base directories in fixed order: working directory,
 * this class's package resource directory, its code source location and the class loader root. For
 * each base it tries base plus relative path, then the base's parent plus relative path, and
 * returns the first existing file. If none matches it throws a RuntimeException.
 */
package fm.lizhi.push.common.utils;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class PathUtil {

	private static final Logger logger = Logger.getLogger("PathUtil");

	/**
	 * 查找配置文件, 如果找不到则抛出异常
	 * 依次在以下目录中查找, 每个目录先查 {dir}{filepath}, 再查 {dir的上一级目录}{filepath}：
	 *     1.     项目目录
	 *     2.     类所在目录
	 *     3.     模块的编译目录
	 *     4.     类路径根目录
	 *
	 * @param   fileRelativePath    配置文件的相对路径
	 * @return  找到的配置文件File对象
	 * @throws Exception 找不到文件异常, UTF-8解码异常
	 */
	public static File find(String fileRelativePath) throws Exception {
		logger.info("finding file: " + fileRelativePath);
		PathUtil pathUtil = new PathUtil();

		List<String> dirList = new ArrayList<String>();

		String dir = SystemUtils.getUserDir().getAbsolutePath();//项目目录
		dirList.add(dir);
		logger.info("project dir: " + dir);

		dir = getPath(pathUtil.getClass().getResource(""));//类所在目录
		dirList.add(dir);
		logger.info("class dir: " + dir);

		dir = getPath(pathUtil.getClass().getProtectionDomain()
				.getCodeSource().getLocation());//模块的编译目录
		dirList.add(dir);
		logger.info("module class dir: " + dir);

		dir = getPath(pathUtil.getClass().getClassLoader().getResource("")); //类路径根目录
		dirList.add(dir);
		logger.info("root class dir: " + dir);

		// The relative path is appended by plain string concatenation, so it needs a leading
		// separator. Base "/opt/app" with "/conf/a.xml" tries "/opt/app/conf/a.xml" and then
		// "/opt/conf/a.xml".
		File file = findFile(dirList, fileRelativePath);
		if (file != null && file.exists()) {
			return file;
		} else {
			throw new RuntimeException("config \"" + fileRelativePath + "\" file not found");
		}
	}

	/**
	 * 查找文件
	 *
	 * @param   dirs 查找的目录列表
	 * @param   fileRelativePath 配置文件的相对路径
	 * @return  找到的File对象
	 * @throws Exception UTF-8解码异常
	 */
	private static File findFile(List<String> dirs, String fileRelativePath) throws Exception {
		for (String path : dirs) {

			if (StringUtils.isBlank(path)) {
				continue;
			}
			// URL paths are percent-encoded, so "%20" must become a space before File can find the
			// directory.
			path = URLDecoder.decode(path, "UTF-8");
			String tmpPath = path + fileRelativePath;
			for (int i = 0; i < 2; i++) {
				File file = new File(tmpPath);
				if (file.exists()) {
					logger.info(tmpPath + " exist");
					return file;
				} else {
					logger.info(tmpPath + " not exist");
					tmpPath = new File(path).getParent() + fileRelativePath;
				}
			}
		}
		return null;
	}

	/**
	 * 获取URL的路径
	 *
	 * @param   url file的url地址
	 * @return  file的路径, url为null时返回空串
	 */
	private static String getPath(URL url) {
		// A missing resource yields "", which findFile skips as blank.
		return url != null ? url.getPath() : "";
	}

}
