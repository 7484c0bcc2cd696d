/*
 * Checks StagingDataLoad.main by copying rows from a Hive source table into a table with the same
 * name plus "_uniqueId", for full, incremental and hard-delete runs. Each test adds partitioned
 * rows with source, calls main through run, then reads the staged rows with staged. Each test
 * instance sets system properties that point every session at one temp warehouse, so tables last
 * across tests and each test uses its own table name.
 */
package edf.dataingestion

import java.nio.file.Files

import org.apache.spark.sql.SparkSession
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * JUnit builds a new class instance for each test, so the temp directory lives here to be created
 * once per JVM.
 */
object StagingDataLoadTest {
  val dir = Files.createTempDirectory("staging").toString
}

class StagingDataLoadTest {
  // One local Hive warehouse and Derby metastore for all tests, read by main's own builder
  val dir = StagingDataLoadTest.dir
  System.setProperty("spark.master", "local[2]")
  System.setProperty("spark.sql.warehouse.dir", s"$dir/warehouse")
  System.setProperty("spark.hadoop.javax.jdo.option.ConnectionURL", s"jdbc:derby:;databaseName=$dir/metastore_db;create=true")
  System.setProperty("derby.stream.error.file", s"$dir/derby.log")
  val (d1, d2) = ("2026-01-01", "2026-01-02")

  /**
   * This is a def, so each use looks up the session after the system properties above are set.
   */
  def spark = SparkSession.builder.enableHiveSupport.getOrCreate

  // Appends rows (uniqueId, id, ingestiondt, batch) to the source table
  def source(table: String, rows: (String, String, String, String)*): Unit = {
    val session = spark
    import session.implicits._
    // The first append creates the table; the partition columns keep the rows in uniqueId, id,
    // ingestiondt, batch order, which matches the expected strings.
    rows.toDF("uniqueId", "id", "ingestiondt", "batch").write.mode("append").partitionBy("ingestiondt", "batch").saveAsTable(table)
  }

  def run(table: String, hardDeleteBatch: String, loadType: String): Unit =
    StagingDataLoad.main(Array(d1, table, "default", s"$dir/$table", hardDeleteBatch, "id", loadType))

  /**
   * Rows are joined with commas and compared as a set, so row order does not matter.
   */
  def staged(table: String) = spark.table(table + "_uniqueId").collect.map(_.mkString(",")).toSet

  // Stages batch 0 of key e alone and batch 1 of keys a, b, c, then adds batch 2 for staged keys a, e and new key d
  def stageThenAddBatch(table: String): Unit = {
    source(table, ("e0", "e", d1, "0"), ("a1", "a", d1, "1"), ("b1", "b", d1, "1"), ("c1", "c", d1, "1"))
    run(table, "N", "TL")
    source(table, ("a2", "a", d2, "2"), ("d2", "d", d2, "2"), ("e2", "e", d2, "2"))
  }

  @Test def fullLoadStagesEverySourceRow(): Unit = {
    source("tl", ("a1", "a", d1, "1"), ("a2", "a", d2, "2"), ("b2", "b", d2, "2"))
    run("tl", "N", "TL")
    assertEquals(Set(s"a1,a,$d1,1", s"a2,a,$d2,2", s"b2,b,$d2,2"), staged("tl"))
  }

  @Test def incrementalLoadReplacesStagedKeys(): Unit = {
    stageThenAddBatch("di")
    run("di", "N", "DI")
    // Batch 2 replaces keys a and e, adds d, and keeps b and c from batch 1.
    assertEquals(Set(s"a2,a,$d2,2", s"b1,b,$d1,1", s"c1,c,$d1,1", s"d2,d,$d2,2", s"e2,e,$d2,2"), staged("di"))
  }

  @Test def hardDeleteBatchRemovesItsKeys(): Unit = {
    stageThenAddBatch("hd")
    run("hd", "Y", "DI")
    // With hard delete on, the keys in batch 2 (a, d and e) are dropped, so only b and c remain.
    assertEquals(Set(s"b1,b,$d1,1", s"c1,c,$d1,1"), staged("hd"))
  }

  @Test def firstIncrementalRunTakesEachColumnsMax(): Unit = {
    // Creating an empty staged table first makes the first DI run find a target. Key x keeps v2
    // because d2 and batch 2 are above d1 and batch 1.
    spark.sql(s"create table fi_uniqueId (uniqueId string, id string, ingestiondt string, batch string) using parquet partitioned by (ingestiondt, batch) location '$dir/fi_uniqueId'")
    source("fi", ("v1", "x", d1, "1"), ("v2", "x", d2, "2"), ("v3", "y", d1, "1"), ("v5", "z", d2, "2"))
    run("fi", "N", "DI")
    assertEquals(Set(s"v2,x,$d2,2", s"v3,y,$d1,1", s"v5,z,$d2,2"), staged("fi"))
    source("fi", ("v6", "x", "2026-01-03", "3"))
    run("fi", "N", "DI")
    assertEquals(Set("v6,x,2026-01-03,3", s"v3,y,$d1,1", s"v5,z,$d2,2"), staged("fi"))
  }
}
