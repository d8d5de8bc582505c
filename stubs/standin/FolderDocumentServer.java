// Stand-in for the document server: keeps each stored file in a folder (system property
// standin.documents, default target/documents) under a new id that keeps the file's extension.
package standin;

import com.calrovio.core.Document;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.UUID;

public class FolderDocumentServer implements Document.Server {
  private final File folder = new File(System.getProperty("standin.documents", "target/documents"));

  @Override
  public String store(File file) throws Exception {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    String id = UUID.randomUUID() + (dot > 0 ? name.substring(dot) : "");
    Files.createDirectories(folder.toPath());
    Files.copy(file.toPath(), new File(folder, id).toPath());
    return id;
  }

  @Override
  public Document retrieve(String id) throws Exception {
    File f = id == null || id.isEmpty() || id.contains("/") || id.contains("\\") ? null : new File(folder, id);
    if (f == null || !f.isFile()) throw new FileNotFoundException("No document " + id);
    int dot = id.lastIndexOf('.');
    return new Document(f.length(), new FileInputStream(f), 0, Document.getMimeType(dot > 0 ? id.substring(dot + 1) : ""));
  }

  @Override
  public void close() {
  }
}
