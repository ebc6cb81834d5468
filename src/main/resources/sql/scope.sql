-- The web jobs' tables (MySQL dialect): the job log that CGIScope updates when a job ends, and
-- the find-results cache of MotifFinder. scope.properties names the databases that hold them.
CREATE TABLE IF NOT EXISTS Log (
	JobID VARCHAR(64) NOT NULL PRIMARY KEY,
	ResultCodeID INT,
	StartTime DATETIME,
	StopTime DATETIME
);

CREATE TABLE IF NOT EXISTS FindResults (
	motifFinderIdentifier VARCHAR(255) NOT NULL,
	motifFlaggedSequence VARCHAR(255) NOT NULL,
	numHits INT NOT NULL,
	cachedItem LONGBLOB,
	PRIMARY KEY (motifFinderIdentifier, motifFlaggedSequence)
);
