-- The inventory tables that the software filter and version weighting read.
CREATE TABLE IF NOT EXISTS devices (
  devicekey    INT PRIMARY KEY,
  producttype  INT
);

CREATE TABLE IF NOT EXISTS dc_swinventory (
  devicekey      INT,
  ostype         VARCHAR(64),
  keyfilename    VARCHAR(255),
  swdescription  VARCHAR(255),
  swversion      VARCHAR(64),
  versionweight  INT
);

CREATE TABLE IF NOT EXISTS mibostovcos (
  mibos      VARCHAR(64) PRIMARY KEY,
  packageos  INT
);
