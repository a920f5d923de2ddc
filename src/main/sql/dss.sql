-- Database that "Misc shift" reads: each image's new id and its old storage id.
CREATE DATABASE IF NOT EXISTS dss;
CREATE TABLE IF NOT EXISTS dss.img (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  dss BIGINT NOT NULL
);
