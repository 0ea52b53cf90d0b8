package fr.ac6.mcu.utils.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * File and folder helpers: deletion of a tree and copies that replace their destination.
 */
public class FileUtils {

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void delete(Path path) throws IOException {
		// walkFileTree visits a folder's files before postVisitDirectory deletes the folder
		// itself. Symbolic links are not followed, so a link is deleted rather than its target.
		Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
				// An error while listing the folder stops the walk. Files already deleted stay
				// deleted.
				if (e != null)
					throw e;
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Copies the file src to dir/name, replacing it. Returns false when the copy failed.
	 */
	public static boolean copyFileInto(File src, String name, File dir) {
		try {
			// dir must already exist; otherwise the copy fails and false is returned. The cause of
			// the failure is not kept.
			Files.copy(src.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies the content of src into dst, replacing what is there: a file's content becomes dst, a
	 * folder's files and subfolders are copied under dst. Returns false when the copy failed.
	 */
	public static boolean copyContentFolderInto(File src, File dst) {
		final Path from = src.toPath();
		final Path to = dst.toPath();
		try {
			Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
					// relativize maps src itself to an empty path, so dst itself is created. For a
					// file src, visitFile copies the file onto dst.
					Files.createDirectories(to.resolve(from.relativize(dir)));
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Files.copy(file, to.resolve(from.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
					return FileVisitResult.CONTINUE;
				}
			});
			return true;
		} catch (IOException e) {
			// A failure part way leaves whatever was already copied in place.
			return false;
		}
	}
}
