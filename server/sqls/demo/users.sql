SELECT id, name
FROM VALUES (1, 'alice'), (2, 'bob') AS t(id, name)
ORDER BY id
