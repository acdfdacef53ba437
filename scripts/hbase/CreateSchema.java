/*
 * Ensures a namespace and the tables listed in a schema file exist, then reads one row key from
 * each listed table. Table creations are submitted asynchronously while the file is scanned, and
 * all are awaited before any read. Each schema line holds a table name followed by its column
 * families.
 */
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.*;

/** Usage: CreateSchema hbase.properties schema.txt. Creates the namespace and tables that are
 *  missing (hbase-site.xml comes from the classpath), then reads each table once. */
public class CreateSchema {
  public static void main(String[] args) throws Exception {
    Properties props = new Properties();
    // Only the namespace key is used; without it, tables go into default.
    try (FileInputStream in = new FileInputStream(args[0])) { props.load(in); }
    String ns = props.getProperty("namespace", "default");
    try (Connection conn = ConnectionFactory.createConnection(HBaseConfiguration.create());
         Admin admin = conn.getAdmin()) {
      if (!Arrays.asList(admin.listNamespaces()).contains(ns))
        admin.createNamespace(NamespaceDescriptor.create(ns).build());
      List<TableName> names = new ArrayList<>();
      List<Future<Void>> created = new ArrayList<>();
      for (String line : Files.readAllLines(Paths.get(args[1]))) {
        String[] f = line.trim().split("\\s+");
        // Trimming then splitting a blank line leaves one empty field, which is skipped like a
        // comment.
        if (f[0].isEmpty() || f[0].startsWith("#")) continue;
        TableName name = TableName.valueOf(ns, f[0]);
        if (!admin.tableExists(name)) {
          TableDescriptorBuilder table = TableDescriptorBuilder.newBuilder(name);
          for (int i = 1; i < f.length; i++) table.setColumnFamily(ColumnFamilyDescriptorBuilder.of(f[i]));
          created.add(admin.createTableAsync(table.build()));
          System.out.println("creating " + name);
        }
        names.add(name);
      }
      // A failed creation surfaces here as an ExecutionException, ending the run before the reads.
      for (Future<Void> f : created) f.get();
      for (TableName name : names)
        try (Table table = conn.getTable(name)) { table.get(new Get(new byte[] {0})); }
    }
  }
}
