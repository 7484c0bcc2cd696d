/*
 * Builds and maintains a staging table, named after the source table with "_uniqueId" appended and
 * partitioned by ingestiondt and batch, that holds the source's latest rows keyed by the given key
 * column. A full load (TL) rewrites the whole table from the source. Otherwise, the highest batch
 * already staged selects the newer source rows, and getLatestRecords strips the staged copies of
 * their keys before those rows are written in. If nothing is staged yet, the run falls back to a
 * full load built from per-key maximums.
 */
package edf.dataingestion

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.functions.{broadcast, col, lit, max}
import org.apache.spark.sql.SparkSession

/**
  * To load Staging Table which will be having latest record for each primary Key
  * This Staging table will be used as source for scd application
  */
object StagingDataLoad {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder.enableHiveSupport.getOrCreate
    // Arguments are positional: date partition, source table, database, S3 path, hard-delete flag,
    // key column, load type.
    stagingDataLoad(spark, args(0), args(1), args(2), args(3), args(4), args(5), args(6))
    spark.stop()
  }

  def stagingDataLoad(spark: SparkSession, datePartition: String, hiveTableName: String, hiveDB: String, hiveS3Path: String, hardDeleteBatch: String, partitionByCol: String, loadType: String): Unit = {

    // The overwrites below replace only the partitions they write
    spark.conf.set("spark.sql.sources.partitionOverwriteMode", "dynamic")
    val stageTableName = hiveTableName + "_uniqueId"
    val stagePath = hiveS3Path + "_uniqueId"

    val df =
      if (loadType == "TL") {
        ("TL", spark.sql(s"select ingestiondt, batch, uniqueId, $partitionByCol from $hiveTableName"))
      } else {
        // max(batch) returns one row, which is null on an empty table; filtering that out sends
        // the run to the full-load fallback below.
        val stageAuditRef = spark.sql(s"select cast(max(batch) as String) from $stageTableName").rdd.collect.filter(!_.isNullAt(0))
        //If Load type is DI
        if (stageAuditRef.length != 0) {
          // The max batch is quoted and placed as a literal in the filter of the next query.
          val batchPartition = stageAuditRef.map(row => "\"" + row.getAs[String](0) + "\"").mkString
          ("DI", spark.sql(s"select   uniqueId, $partitionByCol, ingestiondt, batch from $hiveTableName " +
            s"where batch > $batchPartition").cache())
        } //If incremental run not started yet means staging table doesnt have active batch reference
        else {
          val dfTl = spark.sql(s"select   uniqueId, $partitionByCol, ingestiondt, batch from $hiveTableName")
          // Each column's max is taken separately per key, e.g. key K with rows (d1,b1,u1) and
          // (d2,b2,u2) yields ingestiondt d2, batch b2 and the larger uniqueId.
          val dfTlMax = dfTl.groupBy(col(s"$partitionByCol"))
            .agg(
              max(col("ingestiondt")).as("ingestiondt")
              , max(col("batch")).as("batch")
              , max(col("uniqueId")).as("uniqueId")
            ).select(col("uniqueId"), col(s"$partitionByCol"), col("ingestiondt"), col("batch"))
          ("TL", dfTlMax)
        }
      }

    // Removes the staged rows of the incoming keys from their old partitions and returns the incoming records
    def getLatestRecords() = {
      val deltaIds = df._2.select(col(s"$partitionByCol"))

      val stageDFOld = spark.sql(s"select * from $stageTableName").join(broadcast(deltaIds), Seq(s"$partitionByCol"), "inner")

      if (stageDFOld.head(1).nonEmpty) {
        // The distinct partitions holding an old copy of any incoming key; only these are
        // rewritten.
        val partitionRef = stageDFOld.select(col("ingestiondt"), col("batch")).dropDuplicates()
        val uniqueIdsFromSource = df._2.select(col(s"$partitionByCol"), lit("dummy").as("identifier"))

        // Keeps rows of those partitions whose key is not incoming (identifier stays null after
        // the left join) and stores them in a temp table, so the stage table is not overwritten
        // while it is still being read.
        spark.sql(s"select * from $stageTableName").join(broadcast(partitionRef), Seq("ingestiondt", "batch"), "inner").join(broadcast(uniqueIdsFromSource), Seq(s"$partitionByCol"), "left")
          .filter(col("identifier").isNull).drop("identifier").coalesce(1).write.format("parquet").options(Map("path" -> s"$hiveS3Path/tmp")).mode(SaveMode.Overwrite).saveAsTable(s"${stageTableName}_temp")

        stageDFOld.unpersist()
        partitionRef.unpersist()
        uniqueIdsFromSource.unpersist()
        val removeOldRecords = spark.sql(s"select uniqueId, $partitionByCol, ingestiondt, batch from ${stageTableName}_temp")
        // The overwrite leaves alone the affected partitions that keep no row, so these are removed after it
        val stageTable = spark.sessionState.sqlParser.parseTableIdentifier(stageTableName)
        // E.g. if K sat alone in (d2,b2) but beside J in (d1,b1), only J is kept, so (d2,b2) is
        // emptied.
        val emptiedPartitions = partitionRef.except(removeOldRecords.select(col("ingestiondt"), col("batch"))).collect
          .map(p => spark.sessionState.catalog.getPartition(stageTable, Map("ingestiondt" -> p.get(0).toString, "batch" -> p.get(1).toString)))
        // insertInto matches columns by position, so this select order must stay uniqueId, key,
        // ingestiondt, batch.
        removeOldRecords.write.format("parquet").mode(SaveMode.Overwrite).options(Map("path" -> stagePath)).insertInto(stageTableName)
        emptiedPartitions.foreach(p => new Path(p.location).getFileSystem(spark.sparkContext.hadoopConfiguration).delete(new Path(p.location), true))
        // retainData is true because the files were already deleted just above.
        spark.sessionState.catalog.dropPartitions(stageTable, emptiedPartitions.map(_.spec), ignoreIfNotExists = true, purge = false, retainData = true)
      }
      df._2
    }

    if ("TL".equals(df._1)) {

      // Partition columns are written last, giving the same column order that the later insertInto
      // calls depend on.
      df._2.withColumn("ingestiondt", col("ingestiondt").cast("String")).write.format("parquet").partitionBy("ingestiondt", "batch").options(Map("path" -> stagePath)).mode(SaveMode.Overwrite).saveAsTable(stageTableName)

    } else {

      val stageDF = getLatestRecords()

      // With "Y", old copies are removed but the incoming rows are not written, so those keys
      // leave the staging table.
      if (hardDeleteBatch != "Y") {
        stageDF.withColumn("ingestiondt", col("ingestiondt").cast("String")).write.format("parquet").options(Map("path" -> stagePath)).mode(SaveMode.Overwrite).insertInto(stageTableName)
      }
      // Releases the cache set on the incremental query.
      df._2.unpersist()

    }

  }
}
