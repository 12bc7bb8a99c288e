SELECT region, SUM(amount) AS total
FROM VALUES ('north', 10), ('south', 20), ('north', 5) AS t(region, amount)
GROUP BY region
ORDER BY region
